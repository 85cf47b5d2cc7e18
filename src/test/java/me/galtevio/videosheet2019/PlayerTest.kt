/*
 * Checks the player screen and the ad rules around it. A JVM-wide URL handler answers YouTube's
 * get_video_info requests from the youtube map: the ids formats and hls resolve, and any other id
 * fails. Each test launches with one small category and opens rows through AppTest.open. It then
 * reads the player's data source, its quality list, started intents, dialogs, and the counts of
 * logged interstitials and rewards.
 */
package me.galtevio.videosheet2019

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.google.android.gms.ads.AdView
import com.startapp.android.publish.ads.banner.Banner
import com.startapp.android.publish.ads.banner.Mrec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.net.URLStreamHandler

const val MP4 = "https://example.com/a.mp4"

/** Serves get_video_info for the video ids "formats" and "hls"; any other read fails. */
val youtube = mapOf(
    "formats" to """{"streamingData": {"formats": [{"qualityLabel": "360p", "url": "https://v/360"},
        {"qualityLabel": "720p", "url": "https://v/720"}, {"qualityLabel": "240p", "url": "https://v/240"}]}}""",
    "hls" to """{"streamingData": {"hlsManifestUrl": "https://v/live.m3u8", "formats": [{"qualityLabel": "720p", "url": "https://v/720"}]}}""")
/**
 * Java allows one URL stream handler factory per JVM and throws an Error on a second set, which
 * runCatching absorbs. The factory is set when this file's top-level values are first used, which
 * is why tests that need it touch installed.
 */
val installed = runCatching {
    URL.setURLStreamHandlerFactory { protocol ->
        if (protocol != "https") null else object : URLStreamHandler() {
            override fun openConnection(u: URL) = object : URLConnection(u) {
                override fun connect() {}
                // The body mimics a form-encoded reply: the id after video_id= picks the JSON,
                // which is URL-encoded under player_response. An unknown id throws
                // FileNotFoundException, so the read fails.
                override fun getInputStream() = ByteArrayInputStream(("player_response=" + URLEncoder.encode(
                    youtube[u.query.substringAfter("video_id=")] ?: throw FileNotFoundException("$u"), "UTF-8")).toByteArray())
            }
        }
    }
}

class PlayerTest : AppTest() {
    fun player(a: Activity) = a.findViewById<JzvdStd>(R.id.videoplayer)
    fun playing(a: Activity) = player(a).jzDataSource.run { "$title: $currentUrl" }
    fun fullscreen(a: Activity) = a.window.decorView.findViewById<View>(cn.jzvd.R.id.jz_fullscreen_id)

    @Test
    fun playerOpensShortLinksOutsideAndResolvesYoutubeLinks() {
        // Touching installed sets up the URL handler before any link is resolved.
        installed
        // Rows by index: an empty link, a short link, a direct MP4, the served ids formats and
        // hls, and an id the handler does not serve.
        val main = launch(database = videos("", "https://bit.ly/x", MP4,
            "https://youtu.be/formats", "https://www.youtube.com/watch?v=hls", "https://youtu.be/gone"))
        // An empty link closes the player at once.
        assertTrue(open(main, 0).get().isFinishing)
        // open consumes the player's own intent, so started() here returns the one the player sent
        // out for the short link.
        val short = open(main, 1).get()
        assertEquals("https://bit.ly/x", started()!!.dataString)
        assertTrue(short.isFinishing)
        assertEquals("V2: $MP4", playing(open(main, 2).get()))
        val formats = open(main, 3).get()
        // The formats are served as 360p, 720p, 240p and listed as 720p, 360p, 240p. The first,
        // 720p, is the one that plays.
        assertEquals("V3: https://v/720", playing(formats))
        assertEquals(listOf("720p", "360p", "240p"), formats.listvideo.map { it.q })
        val hls = open(main, 4).get()
        // When an HLS manifest is present, it plays and no quality list is kept, even though a
        // 720p format came with it.
        assertEquals("V4: https://v/live.m3u8", playing(hls))
        assertTrue(hls.listvideo.isEmpty())
        // A failed lookup leaves the link itself to play.
        assertEquals("V5: https://youtu.be/gone", playing(open(main, 5).get()))
    }

    @Test
    fun qualityIsAutoWithoutAListElseTheChosenOnePlays() {
        installed
        val main = launch("""{"startapp": "1", "iklan_delay": -1}""", videos(MP4, "https://youtu.be/formats"))
        // With no quality list, the button only shows a toast reading Auto.
        open(main, 0).get().findViewById<Button>(R.id.player_quality).performClick()
        assertEquals("Auto", ShadowToast.getTextOfLatestToast())

        val yt = open(main, 1).get()
        yt.findViewById<Button>(R.id.player_quality).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("720p", "360p", "240p"), (0 until popup.menu.size()).map { "${popup.menu.getItem(it).title}" })
        // Counting before the pick isolates the one interstitial that the pick must show.
        val ads = interstitials("StartApp")
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(2))
        // Picking 240p plays its url and adds the label to the title.
        assertEquals("V1 240p: https://v/240", playing(yt))
        assertEquals(ads + 1, interstitials("StartApp"))
    }

    @Test
    fun restartPlaysAgainAndShareSendsTheStoreLink() {
        val main = launch("""{"startapp": "1", "iklan_delay": -1}""", videos(MP4))
        val player = open(main, 0).get()
        // Releasing all videos first means the PREPARING state below can only come from the
        // restart tap.
        Jzvd.releaseAllVideos()
        val ads = interstitials("StartApp")
        player.findViewById<Button>(R.id.player_restart).performClick()
        assertEquals(Jzvd.CURRENT_STATE_PREPARING, player(player).currentState)
        assertEquals(ads + 1, interstitials("StartApp"))

        player.findViewById<Button>(R.id.player_share).performClick()
        val share = started()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        // The text is the share message and then the store link, each followed by a newline.
        assertEquals(player.getString(R.string.share_msg) + "\n$STORE\n", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun anAdmobRewardUnlocksFullscreenOnceUntilTheLockCountRunsOut() {
        // The video id has AdMob's form, so the rewarded ad loads. With fullscreen_lock at 3,
        // isRewarded starts over once it has reached 3.
        val main = launch("""{"admob_video": "ca-app-pub-1/2", "fullscreen_lock": 3}""", videos(MP4))
        val controller = open(main, 0)
        val player = controller.get()
        val full = player.findViewById<Button>(R.id.player_full)
        // The button starts with a left-side drawable and loses it after the reward and a resume.
        assertNotNull(full.compoundDrawables[0])
        // click idles the looper, so within this call the ad loads, plays through and rewards, and
        // the dialog is closed again.
        click(full)
        assertEquals(1, app.isRewarded())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // A pause and resume after the reward brings the player into fullscreen.
        controller.pause().resume()
        assertNull(full.compoundDrawables[0])
        assertNotNull(fullscreen(player))
        Jzvd.CLICK_QUIT_FULLSCREEN_TIME -= 300 // back comes later than the player's 300 ms debounce
        player.onBackPressed()
        // Back leaves fullscreen without finishing the screen, and a second resume does not enter
        // it again.
        assertNull(fullscreen(player))
        assertFalse(player.isFinishing)
        controller.pause().resume()
        assertNull(fullscreen(player))

        // Each further open while rewarded counts up: two opens take 1 to 3, and the next open,
        // with the count at the lock of 3, resets it to 0.
        open(main, 0)
        open(main, 0)
        assertEquals(3, app.isRewarded())
        open(main, 0)
        assertEquals(0, app.isRewarded())
    }

    @Test
    fun withoutAdmobStartAppRewardsAndWithoutIdsOnlyAToastShows() {
        // Without any ad ids, the request fails with a toast, no dialog stays up and nothing is
        // rewarded. getLatestDialog can be null here, which is read as not showing.
        var player = open(launch(database = videos(MP4)), 0).get()
        click(player.findViewById(R.id.player_full))
        assertEquals("failed to request ads", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)
        assertEquals(0, app.isRewarded())

        // With only a StartApp id, StartApp's rewarded video gives the reward in place of AdMob's.
        player = open(launch("""{"startapp": "1"}""", videos(MP4)), 0).get()
        click(player.findViewById(R.id.player_full))
        assertEquals(1, app.isRewarded())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun interstitialsAreSpacedAndFallBackToStartApp() {
        // Both ids can fill, iklan_delay is 5 and iklan_dobel is on.
        launch("""{"admob_interstitial": "ca-app-pub-1/2", "startapp": "1", "iklan_delay": 5, "iklan_dobel": true}""")
        app.ads.show()
        // The first show puts up one interstitial of each kind. The second, right after it, is
        // held back by the spacing.
        app.ads.show()
        assertEquals(1, interstitials("AdMob"))
        assertEquals(1, interstitials("StartApp"))
        // Moving time_last back by 6000 lets the next show through. AdMob's interstitial was used
        // up by the first show, so only StartApp's count rises.
        app.ads.time_last -= 6000
        app.ads.show()
        assertEquals(1, interstitials("AdMob"))
        assertEquals(2, interstitials("StartApp"))
    }

    @Test
    fun bannersFallBackToStartApp() {
        fun banner(a: Activity) = a.findViewById<ViewGroup>(R.id.banner).getChildAt(0)
        // A fillable AdMob id puts an AdView first in the banner container.
        assertTrue(banner(launch("""{"admob_banner": "ca-app-pub-1/2", "startapp": "1"}""")) is AdView)
        // An id without AdMob's form fails to load. The failure swaps in StartApp's Banner on the
        // main screen and its Mrec on the player.
        val main = launch("""{"admob_banner": "broken", "startapp": "1"}""", videos(MP4))
        assertTrue(banner(main) is Banner)
        assertTrue(banner(open(main, 0).get()) is Mrec)
        launch("""{"startapp": "1"}""")
        // Called directly with no AdMob banner id, banner adds exactly one StartApp Banner to the
        // given layout.
        val startapp = RelativeLayout(app).also { app.ads.banner(it) }
        assertEquals(1, startapp.childCount)
        assertTrue(startapp.getChildAt(0) is Banner)
    }
}
