// Stand-in for the AdMob SDK's rewarded video (com.google.android.gms.ads.reward): ad services are not rebuilt
// here. A load fills when the unit id has AdMob's form; callbacks come later on the main thread.
package com.google.android.gms.ads.reward

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.fills

class RewardItem

interface RewardedVideoAdListener {
    fun onRewarded(item: RewardItem?)
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoCompleted()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdLeftApplication()
}

class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    private var loaded = false

    fun loadAd(unitId: String, request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            loaded = fills(unitId)
            if (loaded) rewardedVideoAdListener?.onRewardedVideoAdLoaded()
            else rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(3)
        }
    }

    /** Plays the loaded video through: opened, started, completed, rewarded, closed. */
    fun show() {
        val listener = rewardedVideoAdListener
        if (!loaded || listener == null) return
        loaded = false
        listener.onRewardedVideoAdOpened()
        listener.onRewardedVideoStarted()
        listener.onRewardedVideoCompleted()
        listener.onRewarded(RewardItem())
        listener.onRewardedVideoAdClosed()
    }
}
