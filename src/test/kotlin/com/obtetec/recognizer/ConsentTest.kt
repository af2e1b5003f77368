/*
 * Tests the ad-consent gate by writing IAB TCF keys into the default shared preferences, then
 * either starting Main or asking ConsentHelper directly. Each test seeds the store first, because
 * Main is expected to read it as it starts. start() waits until the home view shows or a dialog
 * opens, since a blocking dialog keeps home hidden. canShowAds and canShowPersonalizedAds are
 * checked against bit strings in which character n stands for purpose or vendor n. A premium flag
 * set through Koin's Prefs is expected to bypass the gate.
 */
package com.obtetec.recognizer

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.obtetec.recognizer.Helpers.ADS.ConsentHelper
import com.obtetec.recognizer.Helpers.Utils.Prefs
import com.obtetec.recognizer.activities.Main
import com.obtetec.recognizer.activities.Settings
import com.obtetec.recognizer.activities.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ConsentTest : AppTest() {
    /**
     * A getter, so every access fetches the default preferences of the application Robolectric
     * runs the current test in.
     */
    private val store get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    /**
     * performClick runs the click listener synchronously, so assertions on the next line already
     * see its effects.
     */
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * A dialog that has been dismissed yields null here, so any wait keyed on this function ends
     * only when a dialog is actually on screen.
     */
    private fun shownDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Starts the app as the launcher does and waits for the home page or a dialog. */
    private fun start(): Main {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        // Either outcome ends the wait: while the consent dialog blocks, home stays GONE, so a
        // wait for home alone would never be met.
        idleUntil { main.findViewById<View>(R.id.home).visibility == View.VISIBLE || shownDialog() != null }
        return main
    }

    /**
     * Writes gdprApplies=1 and the four TCF strings in one synchronous commit, so the helper reads
     * the new values on its very next call. The legitimate-interest strings default to empty,
     * which the checks below treat as granting nothing.
     */
    private fun tcf(purposes: String, vendors: String, purposeLI: String = "", vendorLI: String = "") =
        store.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", purposes)
            .putString("IABTCF_VendorConsents", vendors).putString("IABTCF_PurposeLegitimateInterests", purposeLI)
            .putString("IABTCF_VendorLegitimateInterests", vendorLI).commit()

    @Test
    fun gdprUserWithoutAdConsentGetsTheDeniedDialog() {
        // Only gdprApplies is written and there are no consent strings, so the gate finds no
        // consent at all.
        store.edit().putInt("IABTCF_gdprApplies", 1).commit()
        val main = start()
        val dialog = shownDialog()!!
        assertEquals(View.GONE, main.findViewById<View>(R.id.home).visibility)
        dialog.click(R.id.moreInfoBtn)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.moreInfoBox).visibility)
        dialog.click(R.id.privacyPolicyText)
        // nextStartedActivity pops its queue, so each link check sees only the intent started by
        // the tap just before it.
        assertEquals(ConsentHelper.AppUrls.PRIVACY_POLICY, shadowOf(main).nextStartedActivity.dataString)
        dialog.click(R.id.termsConditionsText)
        assertEquals(ConsentHelper.AppUrls.TERMS, shadowOf(main).nextStartedActivity.dataString)
        // Consent reopens the privacy options; still without consent, the dialog comes back.
        dialog.click(R.id.DialogConsentBtn)
        // The first dialog may still be the latest for a moment, so the wait requires a different
        // instance that is showing.
        idleUntil { shownDialog().let { it != null && it !== dialog } }
        val again = shownDialog()!!
        again.click(R.id.subsBtn)
        // The subscription screen is started for a result, so its intent sits in the for-result
        // queue rather than in nextStartedActivity.
        val subs = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(SubscriptionActivity::class.java.name, subs.component!!.className)
        // Answering with RESULT_OK and subscriptionCheck=true is what dismisses the dialog and
        // lets home appear.
        shadowOf(main).receiveResult(subs, Activity.RESULT_OK, Intent().putExtra("subscriptionCheck", true))
        assertFalse(again.isShowing)
        idleUntil { main.findViewById<View>(R.id.home).visibility == View.VISIBLE }
    }

    @Test
    fun adsNeedPurposeOneConsentAndVendor755() {
        // The activity is built but never set up, because it only serves as the Context for the
        // helper.
        val a = Robolectric.buildActivity(Main::class.java).get()
        val helper = ConsentHelper.getInstance(a)
        // 754 zeros and then a '1', so vendor 755 is the only vendor with consent.
        val v = "0".repeat(754) + "1"
        tcf("1111111111", v)
        assertTrue(helper.canShowAds(a) && helper.canShowPersonalizedAds(a))
        // Purposes 2, 7, 9 and 10 may rest on legitimate interest, purpose 1 and personalisation (3, 4) not.
        tcf("1000000000", v, "0100001011", v)
        // Trace: "1000000000" consents to purpose 1 only, the purpose legitimate-interest string
        // has a '1' at positions 2, 7, 9 and 10, and v also grants vendor 755 legitimate interest.
        // Basic ads therefore pass, but purposes 3 and 4 are missing, so personalised ads do not.
        assertTrue(helper.canShowAds(a))
        assertFalse(helper.canShowPersonalizedAds(a))
        // The vendor consent string still has vendor 755, but its legitimate-interest bit is gone,
        // so the purposes that rest on legitimate interest no longer count.
        tcf("1000000000", v, "0100001011", "")
        assertFalse(helper.canShowAds(a))
        // Purpose 1 is missing from the consents, and having it in the legitimate-interest string
        // does not stand in for it.
        tcf("0111111111", v, "1111111111", v)
        assertFalse(helper.canShowAds(a))
        // Vendor 755 is the 755th character: a shorter string or a 1 one place early is no consent.
        tcf("1111111111", "1".repeat(754))
        assertFalse(helper.canShowAds(a))
        tcf("1111111111", "1".repeat(754) + "0")
        assertFalse(helper.canShowAds(a))
        // With consent, the start goes straight on.
        tcf("1111111111", v)
        start()
        assertEquals(0, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun premiumUserSkipsAdsAndTheConsentCheck() {
        // gdprApplies is written too, so the empty dialog count at the end shows that premium
        // overrides a gate that would otherwise block.
        KoinJavaComponent.get<Prefs>(Prefs::class.java).premium = true
        store.edit().putInt("IABTCF_gdprApplies", 1).commit()
        val s = Robolectric.buildActivity(Settings::class.java).setup().get()
        assertEquals("subscription active", s.findViewById<TextView>(R.id.subscriptionCtaStatus).text)
        assertEquals(View.GONE, s.findViewById<View>(R.id.subsArrow).visibility)
        s.findViewById<View>(R.id.manageSubsBtn).performClick()
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(s).nextStartedActivity.dataString)
        val subs = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        // A snapshot of the interstitial counter; an equal value after the skip shows that no ad
        // was shown on the way out.
        val shown = InterstitialAd.shownCount
        subs.findViewById<View>(R.id.skipAndContinue).performClick()
        assertTrue(subs.isFinishing)
        assertEquals(shown, InterstitialAd.shownCount)
        start()
        assertEquals(0, ShadowDialog.getShownDialogs().size)
    }
}
