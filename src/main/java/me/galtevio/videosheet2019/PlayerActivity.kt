/*
 * Plays the application's current video after Youtube resolves its link into a stream URL and a
 * list of qualities. onCreate updates the shared reward counter and leaves early on empty or
 * shortened links. playerInit then wires the buttons and starts resolution, and the resolution
 * callback fills listvideo for the quality menu. Fullscreen depends on the counter: without it, a
 * click requests a rewarded ad and sets autofull, and onResume enters fullscreen once the counter
 * is positive.
 */
package me.galtevio.videosheet2019

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.Toast

import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

import com.google.android.gms.ads.AdSize
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.Picasso

import me.galtevio.videosheet2019.model.AdmobReward
import me.galtevio.videosheet2019.model.VideoQuality
import me.galtevio.videosheet2019.model.Youtube

class PlayerActivity : AppCompatActivity() {

    lateinit var app: VideoApp
    var listvideo = ArrayList<VideoQuality>()
    var autofull: Boolean = false
    lateinit var fa: FirebaseAnalytics
    lateinit var rc: FirebaseRemoteConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = this.application as VideoApp

        setContentView(R.layout.activity_player)

        rc = FirebaseRemoteConfig.getInstance()
        fa = FirebaseAnalytics.getInstance(this)

        // Count videos opened since the last reward; the unlock expires past the configured limit
        val limit = rc.getLong("fullscreen_lock").toInt()
        // The counter grows only once it is positive, so a zero count stays locked. With a limit
        // of 3 and a count of 1, the next opens give 2, 3, then 4, which exceeds the limit and
        // resets the count to 0.
        if (app.isRewarded() > 0) app.setRewarded(app.isRewarded() + 1)
        if (app.isRewarded() > limit)
            app.setRewarded(0)

        // An empty link finishes the activity, and the return keeps playerInit from running on it.
        if (app.video.video.length == 0) {
            finish()
            return
        }

        // Shortened links are opened outside the player
        if (app.video.video.contains("bit.ly") || app.video.video.contains("goo.gl")) {
            app.gotoUrl(app.video.video)
            finish()
            return
        }

        playerInit()
    }

    fun playerInit() {
        if (app.video.image.length > 0) {
            Picasso.get().load(app.video.image).into(findViewById<JzvdStd>(R.id.videoplayer).thumbImageView)
        }
        // Until the stream is resolved, the player is hidden behind the loading view and its own
        // fullscreen button is disabled.
        findViewById<JzvdStd>(R.id.videoplayer).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.player_loading).visibility = View.VISIBLE
        findViewById<JzvdStd>(R.id.videoplayer).fullscreenButton.isEnabled = false

        Youtube(app.video.video).get(object : Youtube.YoutubeResult {
            override fun onYoutubeResult(url: String, list: ArrayList<VideoQuality>) {
                // The callback replaces the list the quality menu reads, so repeated results do
                // not pile up. It then reveals the player and starts it on the returned URL.
                listvideo.clear()
                listvideo.addAll(list)
                findViewById<JzvdStd>(R.id.videoplayer).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.player_loading).visibility = View.GONE
                findViewById<JzvdStd>(R.id.videoplayer).setUp(
                    url,
                    app.video.title, Jzvd.SCREEN_WINDOW_NORMAL
                )
                findViewById<JzvdStd>(R.id.videoplayer).startVideo()
            }
        })

        findViewById<Button>(R.id.player_full).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // A positive counter goes fullscreen at once. Otherwise autofull is set and a
                // rewarded ad is requested, leaving onResume to enter fullscreen afterwards. The
                // event is logged in either case.
                if (app.isRewarded() > 0) {
                    findViewById<JzvdStd>(R.id.videoplayer).startWindowFullscreen()
                } else {
                    autofull = true
                    AdmobReward(this@PlayerActivity, rc.getString("admob_video"),
                        rc.getString("startapp"))
                }
                val data = Bundle()
                data.putString("video", app.video.title)
                data.putString("app", packageName)
                fa.logEvent("video_reward", data)
            }
        })

        findViewById<Button>(R.id.player_restart).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                findViewById<JzvdStd>(R.id.videoplayer).startVideo()
                app.ads.show()
                val data = Bundle()
                data.putString("video", app.video.title)
                data.putString("app", packageName)
                fa.logEvent("video_restart", data)
            }
        })

        findViewById<Button>(R.id.player_quality).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The list is empty until the resolution callback fills it, or when the callback
                // returned no qualities; then only a toast is shown.
                if (listvideo.size == 0) {
                    Toast.makeText(this@PlayerActivity, "Auto", Toast.LENGTH_SHORT).show()
                    return
                }
                val popup = PopupMenu(this@PlayerActivity, view)
                // Item ids run 0, 1, 2 in list order, so itemId indexes straight back into
                // listvideo in the click handler.
                var qid = 0
                listvideo.forEach{
                    popup.menu.add(0, qid, qid, it.q)
                    qid++
                }
                popup.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        val now = listvideo.get(item.itemId)
                        // Switching quality restarts playback on that stream, appends its label to
                        // the title and shows an ad.
                        findViewById<JzvdStd>(R.id.videoplayer).setUp(
                            now.url,
                            app.video.title + " " + now.q, Jzvd.SCREEN_WINDOW_NORMAL)
                        findViewById<JzvdStd>(R.id.videoplayer).startVideo()
                        app.ads.show()
                        return true
                    }
                })
                popup.show()
            }
        })

        findViewById<Button>(R.id.player_share).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val share = Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg) +
                            "\nhttps://play.google.com/store/apps/details?id=" + packageName + "\n")
                    .setType("text/plain")
                startActivity(share)
            }
        })

        app.ads.banner(findViewById<RelativeLayout>(R.id.banner), AdSize.MEDIUM_RECTANGLE)

        // A view_video event records each entry that reaches playerInit.
        val data = Bundle()
        data.putString("video", app.video.title)
        data.putString("url", app.video.video)
        data.putString("app", packageName)
        fa.logEvent("view_video", data)
    }

    override fun onResume() {
        super.onResume()
        // Returning from the rewarded ad lands here. While unlocked, the fullscreen button's
        // drawables are cleared, and autofull is reset first so the automatic fullscreen happens
        // only once per request.
        if (app.isRewarded() > 0) {
            findViewById<Button>(R.id.player_full).setCompoundDrawables(null, null, null, null)
            if (autofull) {
                autofull = false
                findViewById<JzvdStd>(R.id.videoplayer).startVideo()
                findViewById<JzvdStd>(R.id.videoplayer).startWindowFullscreen()
                val data = Bundle()
                data.putString("video", app.video.title)
                data.putString("app", packageName)
                fa.logEvent("video_reward_success", data)
            }
        }
    }

    override fun onBackPressed() {
        // When the player handles back itself, the activity stays open and no ad is shown.
        if (Jzvd.backPress()) return
        super.onBackPressed()
        app.ads.show()
    }

    override fun onPause() {
        super.onPause()
        // Releasing all videos on pause stops playback when the activity leaves the foreground.
        Jzvd.releaseAllVideos()
    }
}
