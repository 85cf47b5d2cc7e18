/*
 * Checks the main-screen side of the app against the two-category sample: what the start loads and
 * counts, the update prompt, tabs and pages, the menu, the back dialog, opening a row, and push
 * registration. Each test launches through AppTest.launch and then works dialogs, menus and views
 * directly. Outgoing intents are checked through started(). The dialog is always taken as the
 * latest one shown, so each check must come right after the action that showed it.
 */
package me.galtevio.videosheet2019

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class MainTest : AppTest() {
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun startLoadsCategoriesCountsLaunchesAndClosesWhenTheReadFails() {
        assertTrue(launch() is MainActivity)
        assertEquals(listOf("Music", "Nature"), app.listdata.map { it.title })
        // Categories keep the data's order. YouTube short links and watch links both get the
        // hqdefault thumbnail built from their video id: aBc and XyZ here.
        assertEquals("https://img.youtube.com/vi/aBc/hqdefault.jpg", app.listdata[0].video[0].image)
        assertEquals("https://img.youtube.com/vi/XyZ/hqdefault.jpg", app.listdata[0].video[1].image)
        // The keys 1, 2 and 10 sort as numbers, so River Trip comes last and not second. Only the
        // record with its own image keeps one; the other non-YouTube links get an empty image.
        assertEquals(listOf("Forest Walk", "Ocean Waves", "River Trip"), app.listdata[1].video.map { it.title })
        assertEquals(listOf("https://example.com/f.jpg", "", ""), app.listdata[1].video.map { it.image })
        // The open counter goes up once for each start screen created: 1 after the launch, then 2
        // after the next one below.
        val counter = app.getSharedPreferences("counter", 0)
        assertEquals(1, counter.getInt("open", 0))

        // A path with no file makes the database read fail. The start then finishes without
        // starting anything.
        System.setProperty("firebase.database", "missing.json")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(2, counter.getInt("open", 0))
        assertTrue(login.isFinishing)
        assertNull(started())

        // A YouTube playlist link gets no thumbnail, so its image stays empty.
        launch(database = videos("https://www.youtube.com/playlist?list=PL1"))
        assertEquals("", app.listdata.single().video.single().image)
    }

    @Test
    fun updatePromptOpensTheUrlOrTheMainScreen() {
        // A non-empty update key holds the start on a dialog. That is why launch returns the start
        // screen here.
        val login = launch("""{"update": "https://example.com/app"}""")
        click(dialog().getButton(BUTTON_POSITIVE))
        assertEquals("https://example.com/app", started()!!.dataString)
        assertTrue(login.isFinishing)

        // The property still names the same remote config, so a fresh start shows the prompt
        // again.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        click(dialog().getButton(BUTTON_NEGATIVE))
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun browseShowsATabAndAListPerCategory() {
        // The StartApp id lets interstitials show. With iklan_delay at -1, the refresh below must
        // show exactly one.
        val main = launch("""{"startapp": "1", "iklan_delay": -1}""") as MainActivity
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        val pager = main.findViewById<ViewPager>(R.id.container)
        assertEquals(listOf("Music", "Nature"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // Tabs and pager follow each other both ways.
        tabs.getTabAt(1)!!.select()
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        assertEquals(0, tabs.selectedTabPosition)

        // Pages come in fragment order, so Music is first and Nature second.
        val pages = main.supportFragmentManager.fragments.map { it.view!! }
        val nature = pages[1].findViewById<RecyclerView>(R.id.recycler)
        val rows = (0 until 3).map { nature.findViewHolderForAdapterPosition(it)!! }
        assertEquals(listOf("Forest Walk", "Ocean Waves", "River Trip"),
            rows.map { it.itemView.findViewById<TextView>(R.id.video_title).text })
        // Only Forest Walk has an image in the data, and only its row has view type 1, which the
        // test reads as row_video2.
        assertEquals(listOf(R.layout.row_video2, R.layout.row_video, R.layout.row_video),
            rows.map { if (it.itemViewType == 1) R.layout.row_video2 else R.layout.row_video })

        val refresh = pages[0].findViewById<SwipeRefreshLayout>(R.id.refresh)
        refresh.isRefreshing = true
        // SwipeRefreshLayout keeps its listener in the private mListener field with no getter.
        // Reflection fetches it so onRefresh can be called as a pull would call it.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").run { isAccessible = true; get(refresh) }
            .let { (it as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        // Refreshing must stop the spinner and show one StartApp interstitial.
        assertFalse(refresh.isRefreshing)
        assertEquals(1, interstitials("StartApp"))
    }

    @Test
    fun menuOpensPrivacyWhenSetAndTheStorePage() {
        fun menu(main: Activity) = main.findViewById<Toolbar>(R.id.toolbar).menu
        // Without a privacy key the item stays hidden.
        assertFalse(menu(launch()).findItem(R.id.action_privacy).isVisible)

        val menu = menu(launch("""{"privacy": "https://example.com/privacy"}"""))
        assertTrue(menu.findItem(R.id.action_privacy).isVisible)
        menu.performIdentifierAction(R.id.action_privacy, 0)
        assertEquals("https://example.com/privacy", started()!!.dataString)
        menu.performIdentifierAction(R.id.action_rate, 0)
        assertEquals(STORE, started()!!.dataString)
    }

    @Test
    fun backAsksForARating() {
        val main = launch()
        // Back shows a rating dialog instead of leaving. Yes opens the store page and keeps the
        // screen; no lets it finish.
        main.onBackPressed()
        click(dialog().getButton(BUTTON_POSITIVE))
        assertEquals(STORE, started()!!.dataString)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        click(dialog().getButton(BUTTON_NEGATIVE))
        assertTrue(main.isFinishing)
    }

    @Test
    fun tappingARowOpensThePlayer() {
        val main = launch()
        // Row 1 of the first tab is Live Session. The tap stores that record on the app before
        // starting the player.
        main.findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("Live Session", app.video.title)
        assertEquals(PlayerActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun pushServiceIsRegisteredAndMainTurnsAutoInitOn() {
        // The manifest must answer the messaging event action with exactly one service,
        // FirebasePushService.
        val filter = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        assertEquals(FirebasePushService::class.java.name,
            app.packageManager.queryIntentServices(filter, 0).single().serviceInfo.name)
        // launch runs FirebaseInitProvider, which sets up the default FirebaseApp that
        // FirebaseMessaging.getInstance needs.
        launch()
        // Switching auto-init off first shows that creating MainActivity turns it back on.
        FirebaseMessaging.getInstance().isAutoInitEnabled = false
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
    }
}
