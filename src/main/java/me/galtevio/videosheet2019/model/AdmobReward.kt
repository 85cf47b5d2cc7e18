/*
 * Loads and shows one rewarded video as soon as it is built. It tries AdMob first when ADMOB_VID
 * is set, and uses StartApp when that id is empty or AdMob fails to load. A non-cancelable
 * progress dialog covers the wait and is dismissed when an ad is shown or the last option fails. A
 * reward from either network calls setRewarded(1) on the VideoApp.
 */
package me.galtevio.videosheet2019.model

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.AlertDialog
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener

import me.galtevio.videosheet2019.R
import me.galtevio.videosheet2019.VideoApp

class AdmobReward(act:Activity, ADMOB_VID:String, val STARTAPP:String): RewardedVideoAdListener {
	val c: Context = act
	val a = act.application as VideoApp
	var reward: RewardedVideoAd = MobileAds.getRewardedVideoAdInstance(c)
	var alert:AlertDialog
	
	init {
		if (0<ADMOB_VID.length) {
			reward.rewardedVideoAdListener = this
			reward.loadAd(ADMOB_VID, AdRequest.Builder().build())
		}
		else startapp_reward()
		alert = AlertDialog.Builder(c).setView(R.layout.progress_dialog).setCancelable(false).create()
		// No dialog frame, so only the progress layout shows.
		alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		// With neither id nothing will load, so only the toast shows.
		if (0<ADMOB_VID.length || 0<STARTAPP.length) alert.show()
	}
	
	override fun onRewardedVideoAdClosed() {}
	override fun onRewardedVideoAdLeftApplication() {}
	override fun onRewardedVideoAdOpened() {}
	override fun onRewardedVideoCompleted() {}
	override fun onRewardedVideoStarted() {}
	
	override fun onRewarded(item: RewardItem?) { a.setRewarded(1) }
	/**
	 * Falls back to StartApp. When STARTAPP is empty, that path only shows a toast and registers
	 * no listener, so the dialog has to be dismissed here.
	 */
	override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
		startapp_reward()
		if (STARTAPP.length==0) alert.dismiss()
	}
	override fun onRewardedVideoAdLoaded() {
		reward.show()
		alert.dismiss()
	}
	
	/**
	 * Without a StartApp id there is nothing to load, so this only shows a toast and returns.
	 * Otherwise the video listener grants the reward, and the load result either shows the ad or
	 * shows its error, closing the dialog in both cases.
	 */
	fun startapp_reward(){
		if (STARTAPP.length==0){
			Toast.makeText(c, "failed to request ads", Toast.LENGTH_LONG).show()
			return
		}
		val startAppAd = StartAppAd(c)
		startAppAd.setVideoListener { a.setRewarded(1) }
		startAppAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, object : AdEventListener{
			override fun onFailedToReceiveAd(ad: Ad) {
				Toast.makeText(c, "failed to request ads code:\n"+ad.errorMessage, Toast.LENGTH_LONG).show()
				alert.dismiss()
			}
			override fun onReceiveAd(ad: Ad) {
				startAppAd.showAd()
				alert.dismiss()
			}
		})
	}
}
