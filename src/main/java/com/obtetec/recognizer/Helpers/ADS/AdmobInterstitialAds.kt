/*
 * Keeps at most one interstitial ad preloaded and shows it before an action for users without
 * premium. A load starts only when no ad is held and none is in flight. Showing hands out the held
 * ad and empties the slot, and once the ad is dismissed or fails to show, it runs the action and
 * starts the next load.
 */
package com.obtetec.recognizer.Helpers.ADS

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.obtetec.recognizer.Helpers.Utils.Prefs
import com.obtetec.recognizer.R

/** Keeps one interstitial loaded for non-premium users and shows it before an action. */
class AdmobInterstitialAds(private val prefs: Prefs) {
    private var interstitialAd: InterstitialAd? = null
    /**
     * True while a request is in flight; both load callbacks clear it, so after a failed load the
     * next call tries again.
     */
    private var isLoading = false

    fun loadAgainInterstitialAd(activity: Activity) {
        if (prefs.premium || interstitialAd != null || isLoading) return
        isLoading = true
        InterstitialAd.load(activity, activity.getString(R.string.ad_interstitial), AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    isLoading = false
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    isLoading = false
                }
            })
    }

    /** Runs onDone once the ad is closed, or at once when there is no ad or the user is premium. */
    fun showAndLoadInterstitialAd(activity: Activity, onDone: () -> Unit) {
        val done = {
            onDone()
            loadAgainInterstitialAd(activity)
        }
        val ad = interstitialAd
        if (prefs.premium || ad == null) return done()
        // Emptied before show, so a call made while this ad is on screen finds no ad and runs its
        // action straight away.
        interstitialAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() = done()

            override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) = done()
        }
        ad.show(activity)
    }
}
