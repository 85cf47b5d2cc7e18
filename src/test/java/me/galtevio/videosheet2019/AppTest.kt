/*
 * Gives each Robolectric test a shared way to boot the app from two JSON texts and then drive it.
 * launch writes the remote config and database texts to temporary files and points the
 * firebase.remoteconfig and firebase.database system properties at them. It then follows the
 * launcher's chain of activities. The other helpers tap rows, consume started intents, run the
 * main looper and count logged interstitials.
 */
package me.galtevio.videosheet2019

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

const val STORE = "https://play.google.com/store/apps/details?id=me.galtevio.videosheet2019"
const val MUSIC = """{"videos": {
    "Music": {"1": {"title": "Morning Song", "video": "https://youtu.be/aBc", "time": "03:12"},
              "2": {"title": "Live Session", "video": "https://www.youtube.com/watch?v=XyZ", "time": "45:00"}},
    "Nature": {"1": {"title": "Forest Walk", "video": "https://example.com/f.mp4", "image": "https://example.com/f.jpg"},
               "2": {"title": "Ocean Waves", "video": "https://example.com/o.mp4"},
               "10": {"title": "River Trip", "video": "https://bit.ly/river"}}}}"""

/** Launches the app as the start does, with the stand-ins' data in files written for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as VideoApp

    /**
     * Running AsyncTask work inline on the calling thread means anything the app hands to an
     * AsyncTask has finished by the time the call that started it returns.
     */
    @Before
    fun resolveLinksInPlace() = ShadowPausedAsyncTask.overrideExecutor(Runnable::run)

    /**
     * The defaults are an empty remote config, so every key falls back to its default, and the
     * two-category sample above.
     */
    fun launch(remote: String = "{}", database: String = MUSIC): Activity {
        System.setProperty("firebase.remoteconfig", write(remote))
        System.setProperty("firebase.database", write(database))
        return Start.launch()
    }

    /**
     * Each call makes a new file, so launches in one test never share data. The files are removed
     * when the JVM exits.
     */
    fun write(text: String) = File.createTempFile("stub", ".json").apply { deleteOnExit(); writeText(text) }.path

    /** One category, "Test", with a video V<i> per link. */
    fun videos(vararg links: String) = """{"videos": {"Test": {""" +
        links.indices.joinToString { """"$it": {"title": "V$it", "video": "${links[it]}"}""" } + "}}}"

    /** Taps row i of the first page and starts the player it asks for. */
    fun open(main: Activity, i: Int): ActivityController<PlayerActivity> {
        // Only the first RecyclerView in the layout is searched, which is the first tab's page.
        // The row must already be laid out, or the !! throws.
        main.findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        // started() consumes the intent the tap recorded, so later calls see only what the player
        // itself starts.
        return Robolectric.buildActivity(PlayerActivity::class.java, started()).setup()
    }

    fun started(): Intent? = shadowOf(app).nextStartedActivity

    fun click(view: View) {
        view.performClick()
        // Idling runs whatever the click posted to the main looper, such as ad loads and dialog
        // actions, before the test reads the result.
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Both ad libraries log their interstitials with this prefix, so the tag alone picks which one
     * is counted.
     */
    fun interstitials(tag: String) = ShadowLog.getLogsForTag(tag).count { it.msg.startsWith("interstitial shown") }
}
