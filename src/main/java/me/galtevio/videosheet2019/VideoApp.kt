/*
 * Holds state shared across activities: the ad helper, the fullscreen reward counter, the category
 * list and the current video that PlayerActivity plays. Creation starts OneSignal, and two helpers
 * open links outside the app.
 */
package me.galtevio.videosheet2019

import android.app.Application
import android.content.Intent
import android.net.Uri

import com.onesignal.OneSignal

import me.galtevio.videosheet2019.model.Category
import me.galtevio.videosheet2019.model.SnjaAds
import me.galtevio.videosheet2019.model.Video

class VideoApp : Application() {

    lateinit var ads: SnjaAds
    /**
     * A value of 0 means locked. PlayerActivity counts opens while the value is positive and
     * resets it to 0 once it passes its limit.
     */
    private var rewarded: Int = 0

    fun isRewarded(): Int {
        return rewarded
    }

    fun setRewarded(count: Int) {
        rewarded = count
    }

    var listdata = ArrayList<Category>()
    var video = Video()

    override fun onCreate() {
        super.onCreate()
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification).init()
    }

    fun gotoStore() {
        val i = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
        // An activity started from the application context needs the new-task flag.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
    }

    fun gotoUrl(url: String) {
        val i = Intent(Intent.ACTION_VIEW,
            Uri.parse(url))
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
    }
}
