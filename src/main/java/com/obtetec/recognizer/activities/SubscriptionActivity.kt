/*
 * Runs the subscription paywall: it connects to Google Play Billing, queries three subscription
 * products, shows them in a list and starts the purchase flow for the chosen one. Purchases can
 * come from the billing listener, from the query in onResume or from a restore. Each one sets the
 * premium flag in shared preferences and shows an activation dialog, which finishes the activity
 * with a "subscriptionCheck" extra. Every path shares the billingClient field, so it must be built
 * in onCreate before initViews starts the connection. Dialogs are tracked in activeDialogs so they
 * can be dismissed before the activity goes away.
 */
package com.obtetec.recognizer.activities

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import com.obtetec.recognizer.Class.SubscriptionAdapter
import com.obtetec.recognizer.Helpers.RecycleViewInterface
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import com.obtetec.recognizer.Helpers.koin.DIComponent
import com.obtetec.recognizer.MainApplication
import com.obtetec.recognizer.R
import com.obtetec.recognizer.databinding.ActivitySubscriptionsBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Implements RecycleViewInterface so that SubscriptionAdapter can report which product row was
 * tapped through onItemClick.
 */
class SubscriptionActivity : AppCompatActivity(), RecycleViewInterface {

    /**
     * Null until onCreate builds it and again after onDestroy. restorePurchases swaps in a second
     * client, and later calls go to that one.
     */
    private var billingClient: BillingClient? = null
    lateinit var binding: ActivitySubscriptionsBinding
    var adapter: SubscriptionAdapter? = null
    /**
     * The same list instance is handed to SubscriptionAdapter, so row positions from onItemClick
     * index straight into it.
     */
    lateinit var productDetailsList: MutableList<ProductDetails>
    /**
     * Read by fixed index in showProducts, so it must hold at least three ids.
     */
    private lateinit var productIds: MutableList<String>
    private val mainDic: DIComponent by inject()
    /**
     * Only setUpDialogs sets this, and its dismiss listener clears it.
     */
    private var currentDialog: Dialog? = null
    /**
     * Holds every dialog shown through showSafeDialog until that dialog is dismissed or
     * dismissAllDialogs clears the list.
     */
    private var activeDialogs = mutableListOf<Dialog>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySubscriptionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        AppConfig.insetsViews(binding.scrollCordinator, 2, 0, 1, 10)
        productIds = mutableListOf()
        productDetailsList = mutableListOf()
        productIds.add(0, "1_year_subscription")
        productIds.add(1, "1_month_subs")
        productIds.add(2, "1_week_subs")
        mainDic.admobInterstitialAds.loadAgainInterstitialAd(this)
        // Must run before initViews, because establishConnection uses a safe call on billingClient
        // and would quietly do nothing on a null client.
        connectToBillingAndVerifyPurchases()
        // Back navigation is disabled on this screen
        onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true){
                override fun handleOnBackPressed() {

                }
            })
        initViews()
        setUpDialogs()
    }


    /**
     * Builds a Dialog that is never shown here; its dismiss listener resets the field to null.
     */
    private fun setUpDialogs(){
        currentDialog = Dialog(this).apply {
            setOnDismissListener {
                currentDialog = null // Clear reference when dismissed
            }
        }
    }


    private fun connectToBillingAndVerifyPurchases() {
        // This listener receives the outcome of launchBillingFlow. Only an OK result with a
        // non-null list goes on to verification, so cancelled or failed purchases produce no
        // feedback.
        billingClient =
            BillingClient.newBuilder(this).enablePendingPurchases().setListener { billingResult, purchaseList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchaseList != null) {
                    for (purchases in purchaseList) {
                        verifySubPurchase(purchases)
                    }
                }
            }.build()
    }

    private fun initViews() {
        binding.termsPrivacy.movementMethod = LinkMovementMethod.getInstance()
        // Plain assignment replaces all existing paint flags with only the underline flag.
        binding.skipAndContinue.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        binding.subscriptionsTerms.setOnClickListener {
            subscriptionInfoDialog()
        }
        skipAndCloseListener()
        establishConnection()
        binding.restore.setOnClickListener {
            restorePurchases()
        }

        binding.continuePurchase.setOnClickListener {
            // The list stays empty until showProducts receives details, so a tap before loading
            // finishes shows the toast instead.
            if (productDetailsList.size > 0) {
                launchPurchaseFlow(productDetailsList[0])
            } else {
                Toast.makeText(this,
                    "Something went wrong, please check and try again",
                    Toast.LENGTH_LONG).show()
            }
        }

    }

    /**
     * The premium and ad-seen state is read once, when the listeners are attached. For example, a
     * non-premium user who has not seen the app-open ad gets an interstitial and then a RESULT_OK
     * with subscriptionCheck false. Anyone else simply finishes with no result set.
     */
    private fun skipAndCloseListener(){
        val premium = mainDic.sharedPreferenceUtils.premium
        if (!premium && !MainApplication.didUserSeeAppOpenAds) {
            binding.skipAndContinue.setOnClickListener {
                mainDic.admobInterstitialAds.showAndLoadInterstitialAd(this){
                    setResult(RESULT_OK, Intent().putExtra("subscriptionCheck", false))
                    finish()
                }
            }

            binding.optClose.setOnClickListener {
                mainDic.admobInterstitialAds.showAndLoadInterstitialAd(this){
                    setResult(RESULT_OK, Intent().putExtra("subscriptionCheck", false))
                    finish()
                }
            }
        }else{
            binding.skipAndContinue.setOnClickListener {
                finish()
            }
            binding.optClose.setOnClickListener {
                finish()
            }
        }

    }

    /**
     * When offline it shows the no-internet message and returns without retrying. When online, a
     * successful setup leads to showProducts.
     */
    fun establishConnection() {
        if (!mainDic.internetManager.isInternetConnected){
            binding.loadProducts.visibility = View.GONE
            binding.noInternetmessage.visibility = View.VISIBLE
            return
        }
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    showProducts()
                }
            }

            override fun onBillingServiceDisconnected() {
                // A dropped service connection reconnects by calling this method again, including
                // the internet check.
                establishConnection()
            }
        })
    }

    fun showProducts() {
        if (!mainDic.internetManager.isInternetConnected){
            binding.loadProducts.visibility = View.GONE
            binding.noInternetmessage.visibility = View.VISIBLE
            return
        }
        // The query follows the order of productIds: year, then month, then week.
        val productList = ImmutableList.of(
            QueryProductDetailsParams.Product.newBuilder().setProductId(productIds[0])
                .setProductType(BillingClient.ProductType.SUBS).build(),
            QueryProductDetailsParams.Product.newBuilder().setProductId(productIds[1])
                .setProductType(BillingClient.ProductType.SUBS).build(),
            QueryProductDetailsParams.Product.newBuilder().setProductId(productIds[2])
                .setProductType(BillingClient.ProductType.SUBS).build(),
        )

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(productList).build()

        // The callback is not tied to the main thread, so view work is moved into lifecycleScope.
        // That scope runs on the main thread and is cancelled when the activity is destroyed.
        billingClient!!.queryProductDetailsAsync(queryProductDetailsParams) { billingResult,
                                                                              productDetails ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetails.isNotEmpty()) {
                lifecycleScope.launch {
                    productDetailsList.clear()
                    productDetailsList.addAll(productDetails)
                    
                    adapter =
                        SubscriptionAdapter(applicationContext,
                            productDetailsList,
                            this@SubscriptionActivity)

                    // Keeps the loading view on screen for at least two seconds after the details
                    // arrive, then fades it out over 500 ms.
                    delay(2000)
                    val fadeOut = binding.loadProducts.animate()
                        .alpha(0f)
                        .setDuration(500)

                    fadeOut.withEndAction {
                        binding.loadProducts.visibility = View.INVISIBLE
                        binding.recyclerview.run {
                            setHasFixedSize(true)
                            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(
                                this@SubscriptionActivity,
                                androidx.recyclerview.widget.LinearLayoutManager.VERTICAL,
                                false,
                            )
                            adapter = this@SubscriptionActivity.adapter

                            // Fade the recyclerview into view
                            visibility = View.VISIBLE
                            alpha = 0f
                            // Starts the list 30% of its height below its final place. For
                            // example, a 400 px list begins 120 px lower and eases up to 0 over
                            // 500 ms.
                            translationY = height * 0.3f  // Start slightly below final position
                            animate()
                                .alpha(1f)
                                .translationY(0f)  // Move to final position
                                .setDuration(500)
                                .setInterpolator(DecelerateInterpolator(1.0f))
                                .start()
                        }
                        binding.continuePurchase.run {
                            visibility = View.VISIBLE
                            alpha = 0f
                            translationY = height * 0.3f
                            animate()
                                .alpha(1f)
                                .translationY(0f)
                                .setDuration(500)
                                .setInterpolator(DecelerateInterpolator(1.0f))
                                .start()
                        }
                    }.start()
                }
            } else {
                // On a non-OK result or an empty product list, only the loader is hidden; the
                // no-internet message and the list stay as they were.
                binding.loadProducts.visibility = View.GONE
                
            }
        }
    }

    /**
     * Always uses the first offer token in subscriptionOfferDetails. The non-null assertion throws
     * if the product has no subscription offers.
     */
    private fun launchPurchaseFlow(productDetails: ProductDetails) {
        val list = productDetails.subscriptionOfferDetails

        val productDetailsParamsList = ImmutableList.of(

            BillingFlowParams.ProductDetailsParams.newBuilder()

                .setProductDetails(productDetails)

                .setOfferToken(productDetails.subscriptionOfferDetails!![0].offerToken)
                .build()
        )

        val billingFlowParams =
            BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                .build()

        // The outcome arrives asynchronously in the purchases listener set up in
        // connectToBillingAndVerifyPurchases, not here.
        billingClient!!.launchBillingFlow(this, billingFlowParams)

    }

    /**
     * Purchases that are pending or in any other non-PURCHASED state return early. onResume's
     * query can pick them up once they complete.
     */
    private fun verifySubPurchase(purchases: Purchase) {
        if (purchases.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }

        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()

            .setPurchaseToken(purchases.purchaseToken).build()

        // The premium flag and the activation dialog depend only on an OK acknowledgement. Any
        // other result leaves the screen unchanged.
        billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Written from the acknowledgement callback, before the UI work is moved to the
                // main thread.
                mainDic.sharedPreferenceUtils.premium = true
                lifecycleScope.launch {
                    binding.backgroundMirror.visibility = View.VISIBLE
                    purchaseDone()
                }

            }

        }
    }

    /**
     * Builds and connects a fresh client that replaces the existing field. Its purchase listener
     * ignores every update, so later purchases reach verifySubPurchase only through onResume.
     */
    private fun restorePurchases() {

        val builder = BillingClient.newBuilder(this)
        builder.enablePendingPurchases()
        builder.setListener { _, _ -> }
        val finalBillingClient = builder.build()
        billingClient = finalBillingClient
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Fetch purchased items from Google Play
                    val queryPurchaseParams =
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
                            .build()

                    finalBillingClient.queryPurchasesAsync(queryPurchaseParams) { billingResult1, purchases ->

                        if (billingResult1.responseCode == BillingClient.BillingResponseCode.OK) {
                            // Any subscription in the PURCHASED state counts, whatever its product
                            // id. It is not acknowledged here.
                            if (purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                                lifecycleScope.launch {
                                    Toast.makeText(applicationContext,
                                        "Successfully restored",
                                        Toast.LENGTH_LONG).show()
                                    mainDic.sharedPreferenceUtils.premium = true
                                    binding.backgroundMirror.visibility = View.VISIBLE
                                    purchaseDone()
                                }
                            } else {
                                lifecycleScope.launch {
                                    Toast.makeText(applicationContext,
                                        "No purchase found",
                                        Toast.LENGTH_LONG).show()
                                    // When no purchased subscription is found, the premium flag is
                                    // explicitly cleared.
                                    mainDic.sharedPreferenceUtils.premium = false
                                }
                            }
                        }
                    }
                }
            }

            // Unlike establishConnection, a disconnect here does not trigger a reconnect.
            override fun onBillingServiceDisconnected() {
            }


        })
    }

    /**
     * Tapping a row does not buy anything. It replaces the continue button's listener so that the
     * next tap buys the product at posit instead of the default first entry.
     */
    private fun launchP(posit: Int) {
        binding.continuePurchase.setOnClickListener {

            launchPurchaseFlow(productDetailsList[posit])
        }
    }

    override fun onItemClick(pos: Int) {
        launchP(pos)
    }

    /**
     * Runs on every resume, including the first one before billing setup has finished. In that
     * case a non-OK result is ignored. Only purchased but unacknowledged subscriptions are passed
     * on, so already acknowledged ones do not trigger the dialog again.
     */
    override fun onResume() {
        super.onResume()
        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        ) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.forEach { purchase ->
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                        // If not acknowledged, verify and acknowledge the purchase
                        verifySubPurchase(purchase)
                    }
                }
            }
        }
    }

    /**
     * The continue button is the only way out of this dialog, and it reports subscriptionCheck
     * true with RESULT_OK.
     */
    fun purchaseDone() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.subsc_activat_dialog)

        val subsActivationContinueBtn: Button = dialog.findViewById(R.id.subsActivationContinueBtn)
        subsActivationContinueBtn.setOnClickListener {
            dialog.dismiss()
            setResult(RESULT_OK, Intent().putExtra("subscriptionCheck", true))
            finish()
        }
        val window = dialog.window
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        }
        // Not cancelable, so back presses and outside taps cannot skip the result-setting button.
        dialog.setCancelable(false)
        showSafeDialog(dialog)
    }

    private fun subscriptionInfoDialog() {
        val dialog = AlertDialog.Builder(this@SubscriptionActivity,
            R.style.AlertDialogCustom2)
            .setMessage(getString(R.string.subsInfo))
            .setTitle("Subscription Information")
            .setPositiveButton("Ok") { dialog, _ ->
                dialog.dismiss()
                binding.backgroundMirror.visibility = View.GONE
            }
            .create()

        dialog.setOnCancelListener {
            binding.backgroundMirror.visibility = View.GONE
        }

        binding.backgroundMirror.visibility = View.VISIBLE
        showSafeDialog(dialog)

    }
    
    /**
     * Showing a dialog on a finishing or destroyed activity would fail on its window. In that
     * state the dialog is skipped and never added to activeDialogs.
     */
    private fun showSafeDialog(dialog: Dialog) {
        if (!isFinishing && !isDestroyed) {
            // Add to dialogs list when showing
            dialog.setOnDismissListener {
                activeDialogs.remove(dialog)
            }
            activeDialogs.add(dialog)
            dialog.show()
        }
    }

    /**
     * Each dismissal is wrapped in try/catch so that one failing dialog does not stop the others
     * from closing.
     */
    private fun dismissAllDialogs() {
        activeDialogs.forEach { dialog ->
            if (dialog.isShowing) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    // Ignore failures during dismissal
                }
            }
        }
        // Clears any dialogs that were not showing, so no references outlive this call.
        activeDialogs.clear()
    }
    

    /**
     * Dialogs are dismissed before the billing connection ends and before the superclass tears
     * down the window they belong to.
     */
    override fun onDestroy() {
        // First dismiss all dialogs
        dismissAllDialogs()
        
        // Then clean up billing client
        billingClient?.endConnection()
        // Setting the field to null makes later safe calls such as the one in onResume do nothing.
        billingClient = null
        
        super.onDestroy()
    }

    /**
     * Dialogs close already at stop, but only when the activity is finishing. A plain trip to the
     * background keeps them open.
     */
    override fun onStop() {
        super.onStop()
        // Dismiss dialogs when the activity is finishing
        if (isFinishing) {
            dismissAllDialogs()
        }
    }
}
