/*
 * Drives the Settings screen, both opened from Main and on its own, and checks each row's intent,
 * the notification-permission denial path, the persistence of night mode across an application
 * restart, the rating dialog and the consent entry. Permission requests arrive as started intents
 * that carry the names extra, and deny() answers one as the platform would. next() pops started
 * intents one by one, so each check has to consume the intent of the tap before it.
 */
package com.obtetec.recognizer

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.View
import android.widget.RatingBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import com.obtetec.recognizer.activities.Main
import com.obtetec.recognizer.activities.Settings
import com.obtetec.recognizer.activities.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The extra keys under which the platform's permission request intent carries the permission names
 * and their results.
 */
private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

class SettingsTest : AppTest() {
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun dialogClick(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    private fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity
    /**
     * Checks that the request asks for POST_NOTIFICATIONS alone, then answers it with RESULT_OK
     * and PERMISSION_DENIED, the way a denial reaches the activity's result callback.
     */
    private fun deny(a: Activity) {
        val ask = next(a)!!
        assertEquals(POST_NOTIFICATIONS, ask.getStringArrayExtra(NAMES)!!.single())
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK,
            Intent().putExtra(NAMES, arrayOf(POST_NOTIFICATIONS)).putExtra(RESULTS, intArrayOf(PERMISSION_DENIED)))
    }
    /**
     * Share and mail go through a chooser, so this unwraps the target intent from its
     * EXTRA_INTENT.
     */
    private fun chosen(a: Activity) = next(a)!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun settingsFromHome() {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        idleUntil { main.findViewById<View>(R.id.home).visibility == View.VISIBLE }
        main.click(R.id.settingsButton)
        // Settings is built from the intent Main started, so it receives the same extras.
        val controller = Robolectric.buildActivity(Settings::class.java, next(main)).setup()
        val s = controller.get()

        // A denial shows the alert; with a rationale allowed its OK asks again, else it opens the app's settings.
        s.click(R.id.switchNotifPermission)
        shadowOf(s.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true)
        deny(s)
        // With a rationale allowed, OK asks again, and that second request is the one the next
        // deny() consumes.
        dialogClick(R.id.yes_btn)
        shadowOf(s.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, false)
        deny(s)
        dialogClick(R.id.yes_btn)
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, next(s)!!.action)

        s.click(R.id.shareTheApp)
        dialogClick(R.id.pop_share)
        assertTrue(chosen(s).getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://app.example"))
        s.click(R.id.contactUs)
        assertEquals("mailto:", chosen(s).dataString)
        s.click(R.id.privacyPolicy)
        assertEquals("https://app.example/privacy", next(s)!!.dataString)
        s.click(R.id.termsAndCondition)
        assertEquals("https://app.example/terms-and-conditions/", next(s)!!.dataString)
        s.click(R.id.goPro)
        assertEquals(SubscriptionActivity::class.java.name, next(s)!!.component!!.className)

        s.click(R.id.switchDarkMode)
        assertEquals(MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Switching night mode recreates the activity, so the test waits until the controller
        // holds a new instance.
        idleUntil { controller.get() !== s }
        // The recreated screen shows the switch checked, taken from the saved choice.
        assertTrue(controller.get().findViewById<SwitchCompat>(R.id.switchDarkMode).isChecked)
        // The next start applies the saved mode again.
        AppCompatDelegate.setDefaultNightMode(MODE_NIGHT_NO)
        // Koin's global context is stopped first, so the application's onCreate can run a second
        // time in the same process.
        stopKoin()
        (RuntimeEnvironment.getApplication() as MainApplication).onCreate()
        // The mode was reset to NO just before, so YES here can only come from the choice onCreate
        // reads back.
        assertEquals(MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun onlyMoreThanThreeStarsOpensTheStore() {
        val s = Robolectric.buildActivity(Settings::class.java).setup().get()
        s.click(R.id.rateUs)
        // Setting the rating fires the bar's change listener at once; 3 stars or fewer only thanks
        // the user and starts nothing.
        ShadowDialog.getLatestDialog().findViewById<RatingBar>(R.id.ratingBar).rating = 3f
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank You"))
        assertNull(next(s))
        s.click(R.id.rateUs)
        ShadowDialog.getLatestDialog().findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        // Four stars opens the store page for the app's own package.
        assertEquals("market://details?id=com.obtetec.recognizer", next(s)!!.dataString)
    }

    @Test
    fun adSettingsOnlyWhenPrivacyOptionsAreRequired() {
        // Without gdprApplies no privacy options are required, so the row stays hidden.
        assertEquals(View.GONE, Robolectric.buildActivity(Settings::class.java).setup().get().findViewById<View>(R.id.adSettings).visibility)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("IABTCF_gdprApplies", 1).commit()
        val s = Robolectric.buildActivity(Settings::class.java).setup().get()
        s.click(R.id.adSettings)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val consent = ShadowDialog.getLatestDialog()
        dialogClick(R.id.subsBtn)
        val subs = shadowOf(s).nextStartedActivityForResult.intent
        assertEquals(SubscriptionActivity::class.java.name, subs.component!!.className)
        // Subscribing from the consent dialog opened in Settings dismisses that dialog, just as it
        // does at start-up.
        shadowOf(s).receiveResult(subs, Activity.RESULT_OK, Intent().putExtra("subscriptionCheck", true))
        assertFalse(consent.isShowing)
    }
}
