/*
 * Shows a native ad as a card: this FrameLayout holds a NativeAdView with one black headline
 * TextView. setStyles paints the card with the colour a NativeTemplateStyle carries, and
 * setNativeAd fills in the headline and passes the ad to the NativeAdView.
 */
package com.obtetec.recognizer.Helpers.ADS

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/** Shows a native ad: its headline inside a NativeAdView, styled by NativeTemplateStyle. */
class TemplateView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val adView = NativeAdView(context)
    private val headlineView = TextView(context)

    init {
        headlineView.setTextColor(0xFF000000.toInt())
        adView.addView(headlineView)
        addView(adView)
    }

    fun setStyles(styles: NativeTemplateStyle) {
        adView.setBackgroundColor(styles.mainBackgroundColor)
    }

    fun setNativeAd(nativeAd: NativeAd) {
        headlineView.text = nativeAd.headline
        // The headline view is registered with the NativeAdView before setNativeAd, so the SDK can
        // tie that view to the ad.
        adView.headlineView = headlineView
        adView.setNativeAd(nativeAd)
    }
}

/** The template's look; the default builder gives a light card, so the ad stands apart from the screen. */
class NativeTemplateStyle private constructor(val mainBackgroundColor: Int) {
    class Builder {
        fun build() = NativeTemplateStyle(0xFFE8E8F0.toInt())
    }
}
