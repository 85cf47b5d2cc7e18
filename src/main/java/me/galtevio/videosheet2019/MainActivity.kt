/*
 * Builds a tabbed screen with one tab and one pager page per entry in the shared VideoApp's
 * listdata, where each page lists that category's videos. The shared VideoApp holds the category
 * list, the ad helper and the video chosen for playback, and the activity and its fragments all
 * read or write it. Remote config strings decide whether StartApp is set up and whether the
 * privacy menu item is shown. Tapping a video stores it on VideoApp, opens PlayerActivity and
 * shows an ad.
 */
package me.galtevio.videosheet2019

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.startapp.android.publish.adsCommon.StartAppSDK
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_main.view.*
import me.galtevio.videosheet2019.adapter.VideoAdapter
import me.galtevio.videosheet2019.model.SnjaAds
import me.galtevio.videosheet2019.model.Video

class MainActivity : AppCompatActivity() {

    lateinit var app: VideoApp
    private var pagerAdapter: RecyclerPagerAdapter? = null
    lateinit var rc: FirebaseRemoteConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        app = application as VideoApp
        rc = FirebaseRemoteConfig.getInstance()

        // The ad helper is assigned before any page exists, because the banner and every fragment
        // call app.ads later.
        app.ads = SnjaAds(this)
        app.ads.initAdmob()

        // An empty remote config value skips StartApp setup entirely.
        val id = rc.getString("startapp")
        if (id.isNotEmpty()) {
            StartAppSDK.init(this, id, false)
        }

        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        FirebaseMessaging.getInstance().isAutoInitEnabled = true

        // Tabs are cleared first so that the tab count matches listdata.size, which is the page
        // count given to the adapter.
        findViewById<TabLayout>(R.id.tabs).removeAllTabs()
        for (row in app.listdata) {
            findViewById<TabLayout>(R.id.tabs).addTab(findViewById<TabLayout>(R.id.tabs).newTab().setText(row.title))
        }

        pagerAdapter = RecyclerPagerAdapter(supportFragmentManager, app.listdata.size)
        container.adapter = pagerAdapter
        // The two listeners link swipes and tab taps both ways, so each keeps the other on the
        // same index.
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))

        app.ads.banner(banner)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)

        val privacyUrl = rc.getString("privacy")
        // The menu item is hidden when no privacy URL is configured, so the handler below runs
        // only when the URL is not empty.
        if (privacyUrl.isEmpty()) {
            menu.findItem(R.id.action_privacy).isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_privacy -> {
                val privacyUrl = rc.getString("privacy")
                app.gotoUrl(privacyUrl)
            }
            R.id.action_rate -> {
                app.gotoStore()
            }
        }
        // The super result is returned even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back does not close the screen directly; only the negative button calls finish.
        AlertDialog.Builder(this)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle("Rate this app")
            .setMessage(getString(R.string.rate_msg))
            .setPositiveButton("RATE NOW") { dialog, which ->
                dialog.dismiss()
                app.gotoStore()
            }
            .setNegativeButton("No, Thanks") { dialog, which ->
                dialog.dismiss()
                finish()
            }
            .show()

        // The ad is requested as soon as the dialog shows, whichever button is pressed later.
        app.ads.show()
    }

    /**
     * The page count is fixed when the adapter is built and does not follow later changes to
     * listdata.
     */
    inner class RecyclerPagerAdapter(fm: FragmentManager, var size: Int) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return PlaceholderFragment.newInstance(position)
        }

        override fun getCount(): Int {
            return size
        }
    }


    /**
     * As a nested class it cannot reach the activity's app field, so it keeps its own, which
     * onCreateView assigns before any click can arrive.
     */
    class PlaceholderFragment : Fragment(), VideoAdapter.OnClickVideo {
        override fun onClickVideo(video: Video) {
            // The video is stored on the shared app before the launch so that PlayerActivity has
            // it to read.
            app.video = video
            context!!.startActivity(Intent(context!!, PlayerActivity::class.java))
            app.ads.show()
        }

        lateinit var adapter: VideoAdapter
        lateinit var app: VideoApp

        companion object {
            private var POSITION = "position"

            fun newInstance(sectionNumber: Int): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                val args = Bundle()
                args.putInt(POSITION, sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(R.layout.fragment_main, container, false)
            // The page index selects the category; for example, page 2 lists listdata[2].video.
            val position = this.arguments!!.getInt(POSITION)
            app = activity!!.application as VideoApp

            // With no categories the empty layout is returned, and adapter stays uninitialized.
            if (app.listdata.size == 0) {
                return rootView
            }

            val category = app.listdata[position]
            adapter = VideoAdapter(category.video)
            adapter.onClickVideo = this

            rootView.recycler.layoutManager = LinearLayoutManager(context)
            rootView.recycler.adapter = adapter

            rootView.refresh.setOnRefreshListener {
                // The spinner stops at once because nothing is reloaded; the pull only shows an
                // ad.
                rootView.refresh.isRefreshing = false
                app.ads.show()
            }

            return rootView
        }

    }
}
