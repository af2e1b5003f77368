/*
 * Hand-written view bindings for four screens. Each class can be made only through its companion
 * inflate, which inflates the layout without a parent, and its fields are looked up once, in
 * order, on that root during construction. Each field is declared non-null with a view type. A
 * layout lacking an id therefore throws when the binding is made, and a view of another class
 * throws ClassCastException, rather than either failing later at use.
 */
package com.obtetec.recognizer.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.obtetec.recognizer.Helpers.ADS.TemplateView
import com.obtetec.recognizer.R

// View bindings written by hand (no generator runs in this build): the root and one field per id the activity reads.

class ActivityFindedBinding private constructor(val root: View) {
    /**
     * Fields are typed ImageView or TextView where the screen sets pictures or text, and plain
     * View where only clicks or visibility matter.
     */
    val mainLayout: View = root.findViewById(R.id.mainLayout)
    val backFind: ImageView = root.findViewById(R.id.backFind)
    val optBack: View = root.findViewById(R.id.optBack)
    val findImage: ImageView = root.findViewById(R.id.findImage)
    val findTitle: TextView = root.findViewById(R.id.findTitle)
    val findMusicBy: TextView = root.findViewById(R.id.findMusicBy)
    val listenOnButton: View = root.findViewById(R.id.listenOnButton)
    val artistProfile: View = root.findViewById(R.id.artistProfile)
    val artistProfileSecond: ImageView = root.findViewById(R.id.artistProfileSecond)
    val nativeTemplate: View = root.findViewById(R.id.nativeTemplate)
    /**
     * The layout must declare this id as the TemplateView class, since the field type makes
     * findViewById cast to it.
     */
    val myTemplate: TemplateView = root.findViewById(R.id.myTemplate)

    companion object {
        // With a null parent the root's own layout_ attributes are not applied, and the inflated
        // root is returned unattached.
        fun inflate(inflater: LayoutInflater) =
            ActivityFindedBinding(inflater.inflate(R.layout.activity_finded, null, false))
    }
}

/**
 * ArtistProfileTest reaches the header texts, image, tab layout, pager and back button through
 * this binding.
 */
class ActivityArtistProfileBinding private constructor(val root: View) {
    val appbar: AppBarLayout = root.findViewById(R.id.appbar)
    val optBack: View = root.findViewById(R.id.optBack)
    val imageViewHolder: ImageView = root.findViewById(R.id.imageViewHolder)
    val txtSongName: TextView = root.findViewById(R.id.txtSongName)
    val txtSongArtist: TextView = root.findViewById(R.id.txtSongArtist)
    val tabLayout: TabLayout = root.findViewById(R.id.tabLayout)
    /**
     * Typed ViewPager2 so its current item can be set; the test switches tabs through it.
     */
    val masterViewPager: ViewPager2 = root.findViewById(R.id.masterViewPager)
    val progressBar: View = root.findViewById(R.id.progressBar)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityArtistProfileBinding(inflater.inflate(R.layout.activity_artist_profile, null, false))
    }
}

class ActivitySettingsBinding private constructor(val root: View) {
    val mainSettings: View = root.findViewById(R.id.mainSettings)
    val optBack: View = root.findViewById(R.id.optBack)
    val goPro: View = root.findViewById(R.id.goPro)
    val subscriptionCtaStatus: TextView = root.findViewById(R.id.subscriptionCtaStatus)
    val subsArrow: View = root.findViewById(R.id.subsArrow)
    val manageSubsBtn: View = root.findViewById(R.id.manageSubsBtn)
    /**
     * Both switches are typed SwitchCompat so their checked state can be read and set.
     */
    val switchDarkMode: SwitchCompat = root.findViewById(R.id.switchDarkMode)
    val switchNotifPermission: SwitchCompat = root.findViewById(R.id.switchNotifPermission)
    val adSettings: View = root.findViewById(R.id.adSettings)
    val shareTheApp: View = root.findViewById(R.id.shareTheApp)
    val rateUs: View = root.findViewById(R.id.rateUs)
    val contactUs: View = root.findViewById(R.id.contactUs)
    val privacyPolicy: View = root.findViewById(R.id.privacyPolicy)
    val termsAndCondition: View = root.findViewById(R.id.termsAndCondition)
    val appVersionName: TextView = root.findViewById(R.id.appVersionName)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false))
    }
}

class ActivitySubscriptionsBinding private constructor(val root: View) {
    val scrollCordinator: View = root.findViewById(R.id.scrollCordinator)
    val optClose: View = root.findViewById(R.id.optClose)
    val loadProducts: View = root.findViewById(R.id.loadProducts)
    val noInternetmessage: View = root.findViewById(R.id.noInternetmessage)
    /**
     * The only RecyclerView-typed field here, so an adapter can be attached to it.
     */
    val recyclerview: RecyclerView = root.findViewById(R.id.recyclerview)
    val continuePurchase: View = root.findViewById(R.id.continuePurchase)
    val restore: View = root.findViewById(R.id.restore)
    val skipAndContinue: TextView = root.findViewById(R.id.skipAndContinue)
    val subscriptionsTerms: View = root.findViewById(R.id.subscriptionsTerms)
    val termsPrivacy: TextView = root.findViewById(R.id.termsPrivacy)
    val backgroundMirror: View = root.findViewById(R.id.backgroundMirror)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySubscriptionsBinding(inflater.inflate(R.layout.activity_subscriptions, null, false))
    }
}
