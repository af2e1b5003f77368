/*
 * Drives SubscriptionActivity under Robolectric, where a purchase succeeds only for a plan first
 * recorded with BillingClient.recordPurchase and billing answers arrive through the main looper.
 * Each test opens the screen and waits with idleUntil for those posted answers. It then checks the
 * Prefs premium flag, the dialogs and toasts, and the result the activity finishes with.
 */
package com.obtetec.recognizer

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.obtetec.recognizer.Helpers.Utils.Prefs
import com.obtetec.recognizer.activities.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SubscriptionTest : AppTest() {
    private val prefs get() = KoinJavaComponent.get<Prefs>(Prefs::class.java)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** Opens the screen and waits for the plans. */
    private fun open(): Pair<SubscriptionActivity, RecyclerView> {
        val a = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        val plans = a.findViewById<RecyclerView>(R.id.recyclerview)
        // Three rows are not enough: the continue button must also reach full alpha before a test
        // may click it.
        idleUntil { plans.childCount == 3 && a.findViewById<View>(R.id.continuePurchase).alpha == 1f }
        return a to plans
    }

    /**
     * Indexes of the rows whose checkbox is ticked, so listOf(1) means only the second row is
     * ticked.
     */
    private fun RecyclerView.checked() = (0 until childCount).filter { getChildAt(it).findViewById<CheckBox>(R.id.checkbox).isChecked }

    @Test
    fun pickAPlanAndBuyIt() {
        val (a, plans) = open()
        assertEquals("Yearly: 12 months without ads", plans.getChildAt(0).findViewById<TextView>(R.id.type).text)
        assertEquals(listOf(0), plans.checked())
        plans.getChildAt(1).performClick()
        // Row 1 takes the tick from row 0 instead of adding to it.
        idleUntil { plans.checked() == listOf(1) }
        a.click(R.id.subscriptionsTerms)
        assertEquals(a.getString(R.string.subsInfo), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.isFinishing)

        // Recording before the click is what turns the flow's answer from a cancel into an owned
        // purchase.
        BillingClient.recordPurchase(a, "1_month_subs")
        a.click(R.id.continuePurchase)
        // The purchase answer is posted, so the dialog appears only after the looper runs, not
        // during the click.
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.subsActivationContinueBtn) != null }
        assertTrue(prefs.premium)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.subsActivationContinueBtn).performClick()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("subscriptionCheck", false))
    }

    @Test
    fun unpaidStaysFreeAndRestoreFindsOnlyWhatWasBought() {
        val (a, _) = open()
        // Nothing was recorded, so any purchase flow ends cancelled: premium must stay false and
        // no dialog may open.
        a.click(R.id.continuePurchase)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.premium)
        assertNull(ShadowDialog.getLatestDialog())
        a.click(R.id.restore)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No purchase found", ShadowToast.getTextOfLatestToast())
        // This plan is recorded without any purchase flow, yet restore must now find it and set
        // premium.
        BillingClient.recordPurchase(a, "1_week_subs")
        a.click(R.id.restore)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Successfully restored" }
        assertTrue(prefs.premium)
    }

    @Test
    fun offlineShowsTheMessageAndSkipShowsTheAdFirst() {
        val app = RuntimeEnvironment.getApplication()
        // A null active network puts the device offline before the screen is created.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val a = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.noInternetmessage).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.loadProducts).visibility)
        // shownCount is process-wide, so the check compares with its value before the click, not
        // with zero.
        val shown = InterstitialAd.shownCount
        a.click(R.id.skipAndContinue)
        assertEquals(shown + 1, InterstitialAd.shownCount)
        assertTrue(a.isFinishing)
        // With true as the default, a missing extra would fail here, so the result must carry
        // false explicitly.
        assertFalse(shadowOf(a).resultIntent.getBooleanExtra("subscriptionCheck", true))
    }
}
