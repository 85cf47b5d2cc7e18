// Stand-in for the AdMob SDK (com.google.android.gms.ads): ad services are not rebuilt here. A load fills when
// the unit id has AdMob's form (ca-app-pub-digits/digits) and fails otherwise; callbacks come later on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import com.google.android.gms.ads.reward.RewardedVideoAd

internal fun fills(unitId: String) = Regex("ca-app-pub-\\d+/\\d+").matches(unitId)

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {}

    @JvmStatic
    fun getRewardedVideoAdInstance(context: Context) = RewardedVideoAd()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        @JvmField val SMART_BANNER = AdSize()
        @JvmField val MEDIUM_RECTANGLE = AdSize()
    }
}

open class AdListener {
    open fun onAdFailedToLoad(errorCode: Int) {}
}

/** Shows a plain placeholder marked "Ad" once filled. */
class AdView(context: Context) : TextView(context) {
    var adUnitId = ""
    var adListener = AdListener()

    fun setAdSize(adSize: AdSize) {}

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (!fills(adUnitId)) return@post adListener.onAdFailedToLoad(3)
            text = "Ad"
            setBackgroundColor(Color.LTGRAY)
        }
    }
}

class InterstitialAd(context: Context) {
    var adUnitId = ""
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { isLoaded = fills(adUnitId) }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        Log.i("AdMob", "interstitial shown: $adUnitId")
    }
}
