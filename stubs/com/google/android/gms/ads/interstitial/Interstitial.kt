// Stand-in for the mobile ads SDK's interstitials (com.google.android.gms.ads.interstitial): every load is filled
// with a placeholder ad on the main looper, and show() closes it at once.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class InterstitialAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        // Nothing is displayed: showed and dismissed fire at once, while the SDK's dismiss waits
        // for the user to close the ad.
        shownCount++
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        /** How many interstitials have been shown in this process. */
        var shownCount = 0
            private set

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            MobileAds.onMain { callback.onAdLoaded(InterstitialAd(adUnitId)) }
        }
    }
}
