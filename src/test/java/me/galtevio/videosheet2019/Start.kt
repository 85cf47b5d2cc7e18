package me.galtevio.videosheet2019

import android.app.Activity
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays a device's part. It launches the app by its launcher intent, starts each activity the
 * app asks for in turn, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val main = launch()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        for (i in 0 until tabs.tabCount) println("tab: " + tabs.getTabAt(i)!!.text)
        val rows = main.findViewById<RecyclerView>(R.id.recycler)
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            println("row: " + row.findViewById<TextView>(R.id.video_title).text + " | " + row.findViewById<TextView>(R.id.video_time).text)
        }
    }

    companion object {
        /** Creates the content providers a device would, then follows the started activities from the launcher's. */
        fun launch(): Activity {
            FirebaseApp.clearInstancesForTest()
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
            val app = RuntimeEnvironment.getApplication()
            var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var activity: Activity? = null
            while (intent != null) {
                @Suppress("UNCHECKED_CAST")
                activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
                shadowOf(Looper.getMainLooper()).idle()
                intent = shadowOf(activity).nextStartedActivity
            }
            return activity!!
        }
    }
}
