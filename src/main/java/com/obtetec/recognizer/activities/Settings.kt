/*
 * Builds the settings screen and wires each of its rows to an action: consent update, subscription
 * status and management, dark-mode toggle, notification permission, sharing, rating, support email
 * and legal pages. onCreate inflates the binding, registers two activity-result launchers and
 * attaches the click handlers. Those handlers reach the helpers further down. The subscription
 * launcher closes the consent dialog that ConsentHelper opened. The permission launcher feeds
 * denials back into requestNotificationPermission, which may show showPermissionAlert. onDestroy
 * unregisters both launchers.
 */
package com.obtetec.recognizer.activities

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_VIEW
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.RatingBar
import android.widget.RatingBar.OnRatingBarChangeListener
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.WindowCompat

import com.obtetec.recognizer.Helpers.ADS.ConsentHelper
import com.obtetec.recognizer.Helpers.ADS.callbacks.gdprCallBack
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import com.obtetec.recognizer.Helpers.koin.DIComponent
import com.obtetec.recognizer.R
import com.obtetec.recognizer.databinding.ActivitySettingsBinding

import org.koin.android.ext.android.inject

class Settings : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding

    private val mainDic: DIComponent by inject()

    /**
     * Read once, when the activity instance is constructed; the dark-mode handler branches on this
     * fixed value, and only the recreate() it schedules produces an instance that reads the stored
     * preference again.
     */
    val isNightModeEnabled: Boolean = mainDic.sharedPreferenceUtils.getBoolean(
        "isNightModeEnabled", false
    )

    lateinit var consentHelper: ConsentHelper
    lateinit var launchCall: ActivityResultLauncher<Intent>
    private lateinit var requestNotificationPermissionLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Runs after edge-to-edge is turned on, so the settings container is adjusted for system
        // bars instead of the window fitting them.
        AppConfig.insetsViews(binding.mainSettings, 0, 20, 1, 20)

        consentHelper = ConsentHelper.getInstance(applicationContext)
        // Activity-result launchers have to be registered before the activity reaches STARTED,
        // which is why this happens in onCreate ahead of any click that might launch one.
        registerForSubsActivityResults()
        // The ad-settings row is made visible and clickable only when the helper reports it is
        // needed; otherwise it keeps the visibility set in the layout.
        if (consentHelper.isUpdateConsentButtonRequired(this)) {
            binding.adSettings.visibility = View.VISIBLE
            binding.adSettings.setOnClickListener {
                try {
                    consentHelper.updateConsent(this@Settings,
                        object : gdprCallBack {
                            override fun onActionTaken() {
                                try {
                                    // Dismissing is wrapped because consentDialog is owned by the
                                    // helper and may not be in a dismissible state when the
                                    // callback fires.
                                    consentHelper.consentDialog.dismiss()
                                } catch (e: Exception) {
                                    Log.e("Settings", "Error dismissing consent dialog", e)
                                }
                            }

                            override fun onSubsBtnClicked() {
                                // Launched through launchCall rather than startActivity so that a
                                // successful subscription result can close the consent dialog in
                                // registerForSubsActivityResults.
                                val intent = Intent(applicationContext, SubscriptionActivity::class.java)
                                launchCall.launch(intent)
                            }
                        }
                    )
                } catch (e: Exception) {
                    Log.e("Settings", "Error showing consent dialog", e)
                }
            }
        }

        // Only the premium case changes the subscription row; non-premium users keep the layout's
        // default text, arrow and hidden manage button.
        if (mainDic.sharedPreferenceUtils.premium) {
            binding.subscriptionCtaStatus.text = "subscription active"
            binding.subscriptionCtaStatus.setTextColor(getColor(R.color.amber))
            binding.subsArrow.visibility = View.GONE
            binding.manageSubsBtn.visibility = View.VISIBLE

            binding.manageSubsBtn.setOnClickListener {
                try {
                    startActivity(
                        Intent(
                            ACTION_VIEW,
                            "https://play.google.com/store/account/subscriptions".toUri()
                        )
                    )
                } catch (e: android.content.ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }

        registerNotificationPermission()

        binding.optBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        binding.shareTheApp.setOnClickListener {
            openShare()
        }

        binding.goPro.setOnClickListener {
            startActivity(Intent(this.applicationContext, SubscriptionActivity::class.java))
        }

        binding.rateUs.setOnClickListener {
            openRate()
        }

        // The switch starts from the stored preference so it matches the night mode applied when
        // the activity was created.
        binding.switchDarkMode.isChecked = isNightModeEnabled
        binding.switchDarkMode.setOnClickListener {
            try {
                // Each tap inverts the stored flag: if it was true, the switch is unchecked, night
                // mode is turned off and false is saved, and the opposite happens when it was
                // false.
                if (isNightModeEnabled) {
                    binding.switchDarkMode.isChecked = false
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    mainDic.sharedPreferenceUtils.setBoolean("isNightModeEnabled", false)
                } else {
                    binding.switchDarkMode.isChecked = true
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    mainDic.sharedPreferenceUtils.setBoolean("isNightModeEnabled", true)
                }
                // The 1200 ms delay runs before recreate() rebuilds the activity, and the new
                // instance picks up both the new theme and the updated isNightModeEnabled.
                binding.root.postDelayed({
                    recreate()
                }, 1200)

            } catch (e: Exception) {
                println("exception $e")
            }
        }

        // When permission is missing, the system request is launched and its callback sets the
        // switch. When permission is granted, the switch is forced back to checked, because the
        // tap may have toggled it off.
        binding.switchNotifPermission.setOnClickListener {
            if (!Status_checkPostNotificationPermission()) {
                CallNotificationPermission()
            } else {
                binding.switchNotifPermission.isChecked = true
                Toast.makeText(
                    applicationContext, "Permission Already Granted", Toast.LENGTH_LONG
                ).show()
            }
        }

        binding.contactUs.setOnClickListener {
            sendEmail(
                email = "contact@app.example",
                subject = "Song Finder Android App Support",
                body = "\n\n App Version: 2.7.9.8 \n\n",
                chooserTitle = "Contact Support"
            )
        }

        binding.privacyPolicy.setOnClickListener {
            openUrl("https://app.example/privacy")
        }

        binding.termsAndCondition.setOnClickListener {
            openUrl("https://app.example/terms-and-conditions/")
        }

        binding.appVersionName.text = "App Version : 2.7.9.8"
    }

    /**
     * Declared as a Context extension but called from inside the activity, so the receiver is this
     * activity. When no app can handle the VIEW intent, a toast is shown instead of crashing.
     */
    fun Context.openUrl(url: String) {
        try {
            val intent = Intent(ACTION_VIEW,url.toUri())
            startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            Toast.makeText(this, "No browser found", Toast.LENGTH_SHORT).show()
        }
    }

    fun registerForSubsActivityResults() {
        launchCall = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val subscriptionCheck =
                    result.data?.getBooleanExtra("subscriptionCheck", false)

                if (subscriptionCheck!!) {
                    consentHelper.consentDialog.dismiss()
                    launchCall.unregister()
                }
            }
        }
    }

    /**
     * Sends an email using an implicit Intent.
     * This allows the user to choose their preferred email application.
     *
     * @param email The primary recipient's email address.
     * @param subject The subject line of the email.
     * @param body The main content/body of the email.
     * @param chooserTitle Optional title for the app chooser dialog.
     */
    fun Context.sendEmail(
        email: String,
        subject: String = "",
        body: String = "",
        chooserTitle: String = "Send email..."
    ) {
        try {
            // ACTION_SENDTO with a bare mailto: URI limits matching apps to email handlers, and
            // the recipient goes in EXTRA_EMAIL as an array, the form that extra expects.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = "mailto:".toUri()
                putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, body)
            }

            // Always use a chooser for Intents that can be handled by multiple apps.
            startActivity(Intent.createChooser(intent, chooserTitle))
        } catch (e: android.content.ActivityNotFoundException) {
            // Handle the exception if no email app is found.
            Toast.makeText(this, "No email app found", Toast.LENGTH_SHORT).show()
        }
    }

    fun registerNotificationPermission() {
        // The switch always reflects the latest result. A denial falls through to
        // requestNotificationPermission, which either offers to ask again or points to app
        // settings.
        requestNotificationPermissionLauncher =
            registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                binding.switchNotifPermission.isChecked = granted
                if (granted) {
                    Toast.makeText(
                        this, "Permission granted ", Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        this, "Permission Denied", Toast.LENGTH_LONG
                    ).show()
                    requestNotificationPermission()
                }


            }
    }

    /**
     * Chooses among three outcomes: already granted shows a toast; a denial the system still lets
     * the app ask about shows the alert with a re-request; anything else shows the alert leading
     * to the app's details page in system settings.
     */
    private fun requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(
                this,
                "Notification Permission Already Granted",
                Toast.LENGTH_LONG
            ).show()
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            showPermissionAlert {
                requestNotificationPermissionLauncher.launch(
                    Manifest.permission.POST_NOTIFICATIONS
                )
            }
        } else {
            showPermissionAlert {
                Intent().apply {
                    action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // The package name is written literally, so the settings page opened is the
                    // one for that package.
                    data = Uri.fromParts("package", "com.obtetec.recognizer", null)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }.also {
                    startActivity(it)
                }
            }
        }
    }

    /**
     * The request is launched only when permission is missing, so calling this while already
     * granted does nothing.
     */
    fun CallNotificationPermission() {
        if (!Status_checkPostNotificationPermission()) {
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun Status_checkPostNotificationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The OK button runs CallBack and then dismisses the dialog. CANCEL, or a tap outside the
     * dialog, only dismisses it, so nothing is requested.
     */
    private fun showPermissionAlert(CallBack: () -> Unit) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_permission_alert)
        with(dialog.window!!) {
            setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
        }
        with(dialog) {
            dialog.findViewById<AppCompatTextView>(R.id.id_title_tv).text =
                "Notification Permission"
            dialog.findViewById<AppCompatTextView>(R.id.id_message_tv).text =
                "Notification Permission was denied, Enable it in order to get notified when running background recognition."
            val noBtn = dialog.findViewById<AppCompatTextView>(R.id.no_btn)
            noBtn.text = "CANCEL"
            val yesBtn = dialog.findViewById<AppCompatTextView>(R.id.yes_btn)
            yesBtn.text = "OK"
            yesBtn.setOnClickListener {
                CallBack()
                dialog.dismiss()
            }
            noBtn.setOnClickListener {
                dialog.dismiss()
            }
            setCancelable(true)
            show()

            // Layout is set after show() so it applies to the attached window. On a 1080 px wide
            // screen the dialog is 1080 px wide, and WRAP_CONTENT fits the height to its content.
            val displayMetrics = resources.displayMetrics
            val width = displayMetrics.widthPixels

            dialog.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }


    }

    /**
     * Releases both launchers registered in onCreate before the activity is torn down.
     */
    override fun onDestroy() {
        launchCall.unregister()
        requestNotificationPermissionLauncher.unregister()

        super.onDestroy()
    }

    /**
     * The dialog is not cancelable, so only pop_cancel closes it. Sharing opens a chooser for
     * plain text containing the message and link, and the dialog stays open behind it.
     */
    fun openShare() {
        val pop_cancel: TextView
        val pop_share: TextView
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.pop_support)
        pop_cancel = dialog.findViewById(R.id.pop_cancel)
        pop_share = dialog.findViewById(R.id.pop_share)
        pop_cancel.setOnClickListener { dialog.dismiss() }
        pop_share.setOnClickListener {
            val url = "https://app.example"
            val mess = "Hey, try this app to Recognize and find songs:\n " + url.toUri()
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_TEXT, mess)
            startActivity(Intent.createChooser(sendIntent, "Share"))
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.show()
    }

    fun openRate() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.pop_rate)
        val pop_cancel = dialog.findViewById<TextView>(R.id.p_cancel)
        val iv_later = dialog.findViewById<Button>(R.id.p_later)
        val ratingBar = dialog.findViewById<RatingBar>(R.id.ratingBar)
        pop_cancel.setOnClickListener { dialog.dismiss() }
        // The rating is truncated before comparing: 4.0 or 5.0 opens the store through Rate(),
        // while 3.5 becomes 3 and only shows the thank-you toast. Either way the dialog closes
        // after the first change.
        ratingBar.onRatingBarChangeListener =
            OnRatingBarChangeListener { _, rating, _ ->
                if (rating.toInt() > 3) {
                    Rate()
                } else {
                    Toast.makeText(
                        applicationContext,
                        "Thank You for rating the app, You can send us more details via email",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                dialog.dismiss()
            }
        iv_later.setOnClickListener { dialog.dismiss() }
        val window = dialog.window
        // Width is set to MATCH_PARENT before show(), so the dialog spans the screen width and is
        // only as tall as its content.
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Tries the market: scheme first, which a store app handles. If no activity matches it, the
     * https page for the same package is opened in its place.
     */
    fun Rate() {
        try {
            startActivity(
                Intent(
                    ACTION_VIEW,
                    "market://details?id=com.obtetec.recognizer".toUri()
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    ACTION_VIEW,
                    "https://play.google.com/store/apps/details?id=com.obtetec.recognizer".toUri()
                )
            )
        }
    }
}
