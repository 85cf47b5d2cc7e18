/*
 * Drives interstitial and banner ads from Firebase Remote Config values read at construction. It
 * uses AdMob when its unit ids are set and StartApp as the fallback. show() allows one
 * interstitial per DELAY_ADS seconds and reloads the AdMob one after each call. banner() uses a
 * StartApp banner when AdMob has no id or fails to load. initAdmob() must run before show() when
 * ADMOB_INT is set, because inter is only assigned there.
 */
package me.galtevio.videosheet2019.model

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.startapp.android.publish.ads.banner.Banner
import com.startapp.android.publish.ads.banner.Mrec
import com.startapp.android.publish.adsCommon.StartAppAd

import java.util.Date

class SnjaAds(val c:Context) {
	val sp = c.getSharedPreferences("snja_ads",Context.MODE_PRIVATE)
	var time_start = Date()
	var time_last:Long
	
	val rc = FirebaseRemoteConfig.getInstance()
	var ADMOB_INT = ""
	var ADMOB_BAN = ""
	var STARTAPP = ""
	var DELAY_ADS = 5
	var IKLAN_DOBEL = false
	
	/**
	 * time_last starts at today with hours and minutes set to zero, while seconds and milliseconds
	 * are kept. The first show() therefore passes the throttle unless it runs within DELAY_ADS
	 * seconds of that moment.
	 */
	init {
		time_start.hours = 0
		time_start.minutes = 0
		time_last = time_start.time
		ADMOB_INT = rc.getString("admob_interstitial")
		ADMOB_BAN = rc.getString("admob_banner")
		STARTAPP = rc.getString("startapp")
		DELAY_ADS = rc.getLong("iklan_delay").toInt()
		IKLAN_DOBEL = rc.getBoolean("iklan_dobel")
	}
	
	private lateinit var inter:InterstitialAd
	fun initAdmob(){
		MobileAds.initialize(c)
		
		if (ADMOB_INT.length==0) return
		inter = InterstitialAd(c)
		inter.adUnitId = ADMOB_INT
		inter.loadAd(AdRequest.Builder().build())
	}
	
	fun show() {
		var now = Date().time									// bikin tanggal sekarang
		// With DELAY_ADS 5, a call 5999 ms after the last ad gives 5 and returns, while one at
		// 6000 ms gives 6 and goes on. The integer division drops the milliseconds.
		if ((now-time_last)/1000<=DELAY_ADS) return 	// jika dibawah DELAY_ADS detik,	tidak ada iklan
		time_last=now											//				 	simpan last
		sp.edit().putLong("last",now).apply()			// 					simpan hasil
		
		
		if (ADMOB_INT.length==0)start_show()
		else {
			if (inter.isLoaded){
				if (IKLAN_DOBEL) start_show()	// show startapp
				inter.show()					// show admob
			} else						// jika admob tidak load
				start_show()				// show startapp
			inter.loadAd(AdRequest.Builder().build())	// reload
		}
	}
	
	fun banner(vg:ViewGroup, adsize:AdSize=AdSize.SMART_BANNER) {
		vg.removeAllViews()
		// Only the AdMob path casts vg to RelativeLayout, so callers must pass one when ADMOB_BAN
		// is set.
		if (ADMOB_BAN.length==0) return start_banner(vg, adsize == AdSize.MEDIUM_RECTANGLE)
		
		(vg as RelativeLayout).gravity = Gravity.CENTER
		val view = AdView(c)
		view.adUnitId = ADMOB_BAN
		view.setAdSize(adsize)
		view.adListener = object :AdListener(){
			override fun onAdFailedToLoad(errorCode: Int) {
				super.onAdFailedToLoad(errorCode)
				vg.removeAllViews()
				start_banner(vg, adsize == AdSize.MEDIUM_RECTANGLE)
			}
		}
		vg.addView(view)
		view.loadAd(AdRequest.Builder().build())
	}
	
	fun start_show(){
		if (STARTAPP.length==0) return
		StartAppAd.showAd(c)
	}
	fun start_banner(vg:ViewGroup, mrec:Boolean = false){
		if (STARTAPP.length==0) return
		vg.removeAllViews()
		var banner: View = Banner(c)
		if (mrec) banner = Mrec(vg.context as Activity)
		vg.addView(banner)
	}
}
