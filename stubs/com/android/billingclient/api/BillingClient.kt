// Stand-in for the store billing client (com.android.billingclient.api): no store billing service is on these
// machines. It lists the plans in products.json beside this file and answers unpaid: a purchase flow ends
// USER_CANCELED and nothing is owned, unless a test's own call to recordPurchase says the user paid for a plan.
// Owned purchases live in the context's SharedPreferences, as a device's store keeps them. Answers come on the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray

class BillingResult(val responseCode: Int)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class ProductDetails(val productId: String, val description: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val formattedPrice: String)
}

class Purchase(val products: List<String>, val purchaseToken: String, val purchaseState: Int, val isAcknowledged: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = listOf<Product>()
        fun setProductList(list: List<Product>) = apply { this.list = list }
        fun build() = QueryProductDetailsParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String) {
        class Builder {
            private var details: ProductDetails? = null
            private var token = ""
            fun setProductDetails(details: ProductDetails) = apply { this.details = details }
            fun setOfferToken(token: String) = apply { this.token = token }
            fun build() = ProductDetailsParams(details!!, token)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val SUBS = "subs"
    }

    private val store = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())

    fun startConnection(listener: BillingClientStateListener) {
        // Reports OK on the next main-looper turn without binding to anything, unlike the library,
        // which connects to the Google Play service.
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /**
     * Does nothing here; the library closes its service connection.
     */
    fun endConnection() {}

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // Plans come from products.json whatever product type was asked, each with one offer whose
        // token is offer- plus its id, unlike the library, which asks Google Play.
        val plans = JSONArray(javaClass.getResourceAsStream("products.json")!!.bufferedReader().readText())
        val details = List(plans.length()) { plans.getJSONObject(it) }.map {
            val id = it.getString("productId")
            ProductDetails(id, it.getString("description"), listOf(ProductDetails.SubscriptionOfferDetails("offer-$id",
                ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(it.getString("formattedPrice")))))))
        }
        val asked = params.productList.mapNotNull { p -> details.firstOrNull { it.productId == p.productId } }
        main.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), asked) }
    }

    /** Delivers the plan's purchase when the user paid for it (recordPurchase); otherwise the user cancelled. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // No purchase screen opens, unlike the library: only the first product counts, and a plan
        // with no recorded purchase ends USER_CANCELED with null purchases.
        val id = params.productDetailsParamsList.first().productDetails.productId
        val paid = ownedPurchases().filter { id in it.products }
        main.post {
            if (paid.isEmpty()) listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            else listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), paid)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        // Only marks the token acknowledged in the local store; the library sends the
        // acknowledgement to Google Play.
        store.edit().putBoolean(params.purchaseToken, true).apply()
        main.post { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // Returns every owned purchase whatever product type was asked, unlike the library, which
        // filters by it.
        val owned = ownedPurchases()
        main.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned) }
    }

    private fun ownedPurchases() = store.all.keys.map {
        Purchase(listOf(it.removePrefix(TOKEN)), it, Purchase.PurchaseState.PURCHASED, store.getBoolean(it, false))
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(context, listener)
    }

    companion object {
        private const val STORE = "billing-stand-in-store"
        private const val TOKEN = "purchase-token-"

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /** For tests only: the user paid for productId in the store, so it is owned (not yet acknowledged). */
        fun recordPurchase(context: Context, productId: String) {
            context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit().putBoolean(TOKEN + productId, false).apply()
        }
    }
}
