/*
 * Runs the ad-consent flow: it asks the User Messaging Platform for fresh consent info, shows its
 * form when needed, then reads the IAB TCF strings that the form stores in default shared
 * preferences to decide whether ads may be shown. Control passes from obtainConsentAndShow through
 * handleConsentResult and logConsentChoices. These either fire the caller's onActionTaken or open
 * a full-screen denial dialog, whose consent button reopens the privacy options form and so
 * re-enters handleConsentResult. The showingForm flag, the once-only ads initialization flag and
 * the stored dialog are state shared across these callbacks.
 */
package com.obtetec.recognizer.Helpers.ADS

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.view.animation.AnimationUtils

import androidx.preference.PreferenceManager

import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.obtetec.recognizer.Helpers.ADS.callbacks.gdprCallBack
import com.obtetec.recognizer.Helpers.koin.DIComponent
import com.obtetec.recognizer.R

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ConsentHelper : KoinComponent {

    /**
     * Set only by consentDeniedDialog and cleared by cleanup, so consentDialog throws before the
     * first denial dialog is built and again after cleanup.
     */
    private var _consentDialog: Dialog? = null
    val consentDialog: Dialog
        get() = _consentDialog ?: throw IllegalStateException("ConsentDialog accessed before initialization")

    /**
     * Blocks a second consent form while one is pending. It is reset only in the form's dismissal
     * callback, so an update that fails never leaves it stuck true.
     */
    private var showingForm = false
    /**
     * getAndSet makes the MobileAds initialization happen at most once per helper, even though
     * both obtainConsentAndShow and handleConsentResult may request it.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)
    private val mainDic:DIComponent by inject()
    object AppUrls {
        const val PRIVACY_POLICY = "https://vendor.example/privacy"
        const val TERMS = "https://vendor.example/terms-and-conditions"
        const val SUPPORT = "https://vendor.example/support"
    }

    /**
     * If no activity can handle the URL, a toast is shown and the exception does not propagate.
     */
    fun Context.openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No browser found", Toast.LENGTH_SHORT).show()
        }
    }

    private fun initializeMobileAdsSdk(context: Context) {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }
        MobileAds.initialize(context)
    }

    fun isUpdateConsentButtonRequired(context:Context):Boolean {
        val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)
        // Reflects the status from the most recent consent info update, so it is meaningful only
        // after obtainConsentAndShow has finished a request.
        return consentInformation.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    fun updateConsent(context: Activity, consentCallBack: gdprCallBack) {
        // formError is ignored. The outcome is always re-evaluated from the stored consent, so a
        // user who still refuses is shown the denial dialog again.
        UserMessagingPlatform.showPrivacyOptionsForm(context) { formError ->
            val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)
            handleConsentResult(context, consentInformation, consentCallBack)
        }
    }

    fun obtainConsentAndShow(context: Activity, consentCallBack: gdprCallBack) {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)
        // The success lambda runs asynchronously once the consent info update completes.
        consentInformation.requestConsentInfoUpdate(context, params, {
            if (showingForm) return@requestConsentInfoUpdate
            showingForm = true

            UserMessagingPlatform.loadAndShowConsentFormIfRequired(context) {
                showingForm = false
                handleConsentResult(context, consentInformation, consentCallBack)
            }
        }, {
            consentCallBack.onActionTaken()
            Log.w("AD_HANDLER", "${it.errorCode}: ${it.message}")
        })

        // This runs right after the request is started, not inside its callback, so it uses
        // consent stored from an earlier session and lets ads initialize without waiting for the
        // network.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk(context.applicationContext)
        }
    }
    private fun handleConsentResult(context: Activity, ci: ConsentInformation, consentCallBack: gdprCallBack) {
        // Premium users bypass the consent evaluation entirely and the caller continues straight
        // away.
        if(mainDic.sharedPreferenceUtils.premium){
            consentCallBack.onActionTaken()
        }else{
            // Both branches evaluate the stored choices; only initialization of the ads SDK
            // depends on canRequestAds.
            if (ci.canRequestAds()){
                initializeMobileAdsSdk(context.applicationContext)
                logConsentChoices(context,consentCallBack)
            }else{
                logConsentChoices(context,consentCallBack)
            }
        }
    }


    private fun logConsentChoices(context: Activity, consentCallBack: gdprCallBack) {
        // The personalized-ads result is only printed; it does not affect which path is taken.
        val adsAllowed = canShowAds(context)
        val gdprApplies = isGDPR(context)
        println("TEST:    user consent choices")
        println("TEST:      is EEA = $gdprApplies")
        println("TEST:      can show ads = $adsAllowed")
        println("TEST:      can show personalized ads = ${canShowPersonalizedAds(context)}")
        // The dialog appears only when GDPR applies and the required TCF purposes and vendor bits
        // are missing. In every other case the caller continues.
        if (!gdprApplies) {
            consentCallBack.onActionTaken()
        } else {
            if (!adsAllowed) {
                consentDeniedDialog(context,consentCallBack)
            } else {
                consentCallBack.onActionTaken()
            }
        }
    }

    fun consentDeniedDialog(context: Activity,consentCallBack: gdprCallBack) {
        // The dialog fills the screen and cannot be cancelled, so the user has to choose consent
        // or the subscription button.
        val dialog = Dialog(context, R.style.CustomDialogThemeDimmedBackground)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.gdpr_consent_choices)
        dialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT)
        dialog.setCancelable(false)

        val consentBtn = dialog.findViewById<Button>(R.id.DialogConsentBtn)!!
        val subsBtn = dialog.findViewById<Button>(R.id.subsBtn)!!
        val moreInfoBtn = dialog.findViewById<Button>(R.id.moreInfoBtn)!!
        val privacyPolicyText = dialog.findViewById<TextView>(R.id.privacyPolicyText)!!
        val termsAndConditionText = dialog.findViewById<TextView>(R.id.termsConditionsText)!!
        val moreInfobox = dialog.findViewById<LinearLayout>(R.id.moreInfoBox)!!

        privacyPolicyText.setOnClickListener {
            context.openUrl(AppUrls.PRIVACY_POLICY)
        }
        termsAndConditionText.setOnClickListener {
            context.openUrl(AppUrls.TERMS)
        }

        // The dialog is dismissed before the privacy options form opens. The new form's result
        // goes back through handleConsentResult, which may build a fresh dialog.
        consentBtn.setOnClickListener {
            dialog.dismiss()
            CoroutineScope(Dispatchers.Main).launch {
                updateConsent(context,consentCallBack)
            }
        }
        // The dialog stays open here; closing it or calling cleanup is left to the callback's
        // implementer.
        subsBtn.setOnClickListener {
            consentCallBack.onSubsBtnClicked()
        }
        moreInfoBtn.setOnClickListener {
            // Shows the hidden info box with an animation; pressing the button again only replays
            // the animation.
            moreInfobox.startAnimation(AnimationUtils.loadAnimation(context, R.anim.consent_info_anim))
            moreInfobox.visibility = View.VISIBLE
        }
        this._consentDialog = dialog
        dialog.show()

    }


    fun isGDPR(context:Activity): Boolean {
        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(context)
        // TCF stores 1 when GDPR applies. A missing key falls back to 0, which is treated as not
        // applying.
        return sharedPreference.getInt("IABTCF_gdprApplies", 0) == 1
    }

    fun canShowAds(context:Activity): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Each TCF string holds one '0' or '1' character per id. A missing key becomes an empty
        // string, which makes every check below false.
        val purposeConsent = sharedPreferences.getString("IABTCF_PurposeConsents", "") ?: ""
        val vendorConsent = sharedPreferences.getString("IABTCF_VendorConsents", "") ?: ""
        val vendorLI = sharedPreferences.getString("IABTCF_VendorLegitimateInterests", "") ?: ""
        val purposeLI = sharedPreferences.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""

        /**
         * Change the "755" with your's ad provider tcf code.
         */
        val hasVendorConsent = hasAttribute(vendorConsent, index = 755)
        val hasVendorLI = hasAttribute(vendorLI, index = 755)

        /**
         * The list of purpose your app want to check if has consent.
         * Different Ad SDK requires different consent, you may check with your ad vendor's instructions for what they required
         */
        val adsConsentGranted = hasConsentFor(
            listOf(1), purposeConsent, hasVendorConsent
        )
        val adsLIGranted = hasConsentOrLegitimateInterestFor(
            purposeIds = listOf(2, 7, 9, 10),
            purposeConsent = purposeConsent,
            purposeLI = purposeLI,
            hasVendorConsent = hasVendorConsent,
            hasVendorLI = hasVendorLI
        )
        // Ads need purpose 1 with vendor consent, and purposes 2, 7, 9 and 10 each covered by
        // either consent or legitimate interest.
        return adsConsentGranted && adsLIGranted
    }

    fun canShowPersonalizedAds(context:Activity): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val purposeConsent = sharedPreferences.getString("IABTCF_PurposeConsents", "") ?: ""
        val vendorConsent = sharedPreferences.getString("IABTCF_VendorConsents", "") ?: ""
        val vendorLI = sharedPreferences.getString("IABTCF_VendorLegitimateInterests", "") ?: ""
        val purposeLI = sharedPreferences.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""

        /**
         * Change the "755" with your's ad provider tcf code.
         */
        val hasVendorConsent = hasAttribute(vendorConsent, index = 755)
        val hasVendorLI = hasAttribute(vendorLI, index = 755)

        /**
         * The list of purpose your app want to check if has consent.
         * Different Ad SDK requires different consent, you may check with your ad vendor's instructions for what they required
         */
        val adsPersonalizationGranted = hasConsentFor(
            listOf(1, 3, 4), purposeConsent, hasVendorConsent
        )
        val adsPersonalizationLIGranted = hasConsentOrLegitimateInterestFor(
            purposeIds = listOf(2, 7, 9, 10),
            purposeConsent = purposeConsent,
            purposeLI = purposeLI,
            hasVendorConsent = hasVendorConsent,
            hasVendorLI = hasVendorLI
        )
        return adsPersonalizationGranted && adsPersonalizationLIGranted
    }
    /**
     * Positions are 1-based. For "0101" and index 2, the length 4 is at least 2 and input[1] is
     * '1', so the result is true. Any index beyond the string's length gives false.
     */
    private fun hasAttribute(input: String, index: Int): Boolean {
        return input.length >= index && input[index - 1] == '1'
    }

    /**
     * Every listed purpose bit must be set, and then the result is the vendor consent. With an
     * empty list it is the vendor consent alone.
     */
    private fun hasConsentFor(purposes: List<Int>, purposeConsent: String, hasVendorConsent: Boolean): Boolean {
        for (purpose in purposes) {
            if (!hasAttribute(purposeConsent, purpose)) return false
        }
        return hasVendorConsent
    }

    private fun hasConsentOrLegitimateInterestFor(
        purposeIds: List<Int>,
        purposeConsent: String,
        purposeLI: String,
        hasVendorConsent: Boolean,
        hasVendorLI: Boolean
    ): Boolean {
        for (id in purposeIds) {
            // For each purpose, a legitimate-interest pair (purpose bit with vendor bit) or a
            // consent pair is enough. For example, purpose 7 passes with purposeLI[6]='1' and
            // hasVendorLI true, even with no consent.
            if (!(hasAttribute(purposeLI, id) && hasVendorLI || hasAttribute(purposeConsent, id) && hasVendorConsent)) {
                return false
            }
        }
        // Reached only when every id passed, so an empty list gives true.
        return true
    }

    companion object {
        @Volatile
        private var instance: ConsentHelper? = null

        fun getInstance(context: Context): ConsentHelper {
            return instance ?: synchronized(this) {
                instance ?: ConsentHelper().also { instance = it }
            }
        }
    }

    /**
     * Dismisses any stored dialog and drops the reference, which makes consentDialog throw again.
     * Exceptions from dismiss are only logged.
     */
    fun cleanup() {
        try {
            _consentDialog?.dismiss()
            _consentDialog = null
        } catch (e: Exception) {
            Log.e("ConsentHelper", "Error cleaning up consent dialog", e)
        }
    }
}
