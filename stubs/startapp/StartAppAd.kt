// Stand-in for the StartApp SDK (com.startapp.android.publish.adsCommon): ad services are not rebuilt here.
// A load succeeds once StartAppSDK.init has had a non-empty app id; callbacks come later on the main thread.
package com.startapp.android.publish.adsCommon

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener
import com.startapp.android.publish.adsCommon.adListeners.VideoListener

object StartAppSDK {
    private var initialized: Context? = null

    @JvmStatic
    fun init(activity: Activity, appId: String, returnAds: Boolean) {
        initialized = if (appId.isEmpty()) null else activity.applicationContext
    }

    internal fun ready(context: Context) = initialized === context.applicationContext
}

class Ad {
    var errorMessage: String? = null
}

class StartAppAd(private val context: Context) {
    enum class AdMode { REWARDED_VIDEO }

    private var videoListener: VideoListener? = null
    private var loaded = false

    fun setVideoListener(listener: VideoListener) {
        videoListener = listener
    }

    fun loadAd(mode: AdMode, listener: AdEventListener) {
        Handler(Looper.getMainLooper()).post {
            val ad = Ad()
            loaded = StartAppSDK.ready(context)
            if (loaded) return@post listener.onReceiveAd(ad)
            ad.errorMessage = "StartAppSDK.init had no app id"
            listener.onFailedToReceiveAd(ad)
        }
    }

    /** Plays the loaded rewarded video through to its end. */
    fun showAd() {
        if (!loaded) return
        loaded = false
        Log.i("StartApp", "rewarded video shown")
        videoListener?.onVideoCompleted()
    }

    companion object {
        @JvmStatic
        fun showAd(context: Context) {
            if (StartAppSDK.ready(context)) Log.i("StartApp", "interstitial shown")
        }
    }
}
