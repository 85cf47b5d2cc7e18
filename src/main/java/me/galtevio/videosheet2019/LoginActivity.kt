/*
 * Shows a loading screen, counts app opens, then fetches remote config and loads the video
 * catalogue before opening the main screen. Control runs as a chain of callbacks: onCreate starts
 * config_fetch, whose completion calls dbinit, whose data callback fills app.listdata and then
 * runs cekUpdate. cekUpdate either opens MainActivity through gotoMain or prompts for an update.
 * Because each step starts the next, dbinit needs rc ready and gotoMain needs app.listdata already
 * filled.
 */
package me.galtevio.videosheet2019

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.LinearLayout

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.onesignal.OneSignal

import me.galtevio.videosheet2019.model.Category
import me.galtevio.videosheet2019.model.Video

class LoginActivity : AppCompatActivity() {


    /**
     * Holds the stored open counter, kept under the key "open".
     */
    lateinit var sp: SharedPreferences
    lateinit var rc: FirebaseRemoteConfig
    lateinit var db: FirebaseDatabase
    /**
     * Shared application object that holds the parsed category list read by later screens.
     */
    lateinit var app: VideoApp
    private lateinit var firebaseAnalytics: FirebaseAnalytics


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VideoApp
        setContentView(R.layout.activity_login)

        rc = FirebaseRemoteConfig.getInstance()
        rc.setDefaults(R.xml.config_default)
        db = FirebaseDatabase.getInstance()
        // The counter goes up on every onCreate, so a recreated activity counts again; e.g. a
        // stored 4 is saved as 5 and sent as "5".
        sp = getSharedPreferences("counter", Context.MODE_PRIVATE)
        var countOpen = sp.getInt("open", 0) + 1
        sp.edit().putInt("open", countOpen).apply()

        OneSignal.sendTag(this.packageName, countOpen.toString())
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setUserProperty("view", countOpen.toString())
        config_fetch()

    }

    /**
     * Empty override, so the back button does nothing while loading.
     */
    override fun onBackPressed() {
    }

    private fun config_fetch() {
        // Cached values younger than 100 seconds are reused instead of refetched; on failure the
        // previously active or default values stay in use, and dbinit still runs.
        rc.fetch(100)
                .addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(it: Task<Void>) {
                        if (it.isSuccessful) {
                            rc.activateFetched()
                        }
                        dbinit()
                    }
                })
    }

    fun dbinit() {
        // Reads the whole node once, with its path taken from remote config; a cancelled read
        // closes the screen.
        db.getReference(rc.getString("database_ref")).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                finish()
            }

            override fun onDataChange(d: DataSnapshot) {

                parseDataSnapshot(d)
                cekUpdate()
            }

        })
    }

    /**
     * Expects two levels: each top child is a category named by its key, and each of its children
     * maps to a Video.
     */
    fun parseDataSnapshot(d: DataSnapshot) {
        // Clearing first keeps a repeated load from appending duplicate categories.
        app.listdata.clear()

        for (snap in d.children) {
            var lv = arrayListOf<Video>()
            for (snap2 in snap.children) {
                // The !! throws if a child has no value.
                var video = snap2.getValue(Video::class.java)!!
                video.setYoutubeThumbnail()
                lv.add(video)
            }
            var category = Category(snap.key.toString(), lv)

            app.listdata.add(category)

        }
    }

    fun cekUpdate() {
        // An empty "update" value means no update is required; any other value is used as the URL
        // to open.
        var key = rc.getString("update")
        if (key.isEmpty()) {
            gotoMain()
        } else {
            AlertDialog.Builder(this)
                    .setMessage("Please Update App!")
                    .setCancelable(false)
                    .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            di.dismiss()
                            // After opening the URL this screen finishes without starting
                            // MainActivity.
                            app.gotoUrl(key)
                            val bundle = Bundle()
                            bundle.putString("url",key)
                            firebaseAnalytics.logEvent("update_app",bundle)
                            finish()
                        }

                    })
                    .setNegativeButton("NOT NOW", object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            di.dismiss()
                            gotoMain()
                        }
                    })
                    .show()
        }
    }


    fun gotoMain() {
        val loading = findViewById<LinearLayout>(R.id.loading)
        loading.visibility = View.GONE
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing keeps this screen off the back stack behind MainActivity.
        finish()
    }

}
