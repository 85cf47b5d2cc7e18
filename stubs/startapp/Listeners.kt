// Stand-in for the StartApp SDK's listeners (com.startapp.android.publish.adsCommon.adListeners).
package com.startapp.android.publish.adsCommon.adListeners

import com.startapp.android.publish.adsCommon.Ad

interface AdEventListener {
    fun onReceiveAd(ad: Ad)
    fun onFailedToReceiveAd(ad: Ad)
}

fun interface VideoListener {
    fun onVideoCompleted()
}
