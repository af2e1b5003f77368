// Stand-in for the mobile ads SDK's native ads (com.google.android.gms.ads.nativead): a placeholder ad with a
// headline, its options and the view that holds it.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class NativeAd(val headline: String) {
    fun destroy() {}

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class NativeAdOptions private constructor(val adChoicesPlacement: Int) {
    companion object {
        const val ADCHOICES_TOP_RIGHT = 1
    }

    class Builder {
        private var placement = ADCHOICES_TOP_RIGHT
        fun setAdChoicesPlacement(placement: Int) = apply { this.placement = placement }
        fun build() = NativeAdOptions(placement)
    }
}

class NativeAdView(context: Context) : FrameLayout(context) {
    var headlineView: View? = null
    var nativeAd: NativeAd? = null
        private set

    fun setNativeAd(ad: NativeAd) {
        // Only stores the ad; the SDK's view also registers its asset views for clicks and
        // impressions.
        nativeAd = ad
    }
}
