/*
 * Runs the subscription screen on Google Play Billing: on create it connects the billing client,
 * and once connected it loads the subscription product and re-checks subscriptions the user
 * already owns. Tapping subscribe launches the store purchase flow using the loaded product's
 * first offer; results come back through purchasesUpdatedListener. Each purchased, unacknowledged
 * subscription is acknowledged, then premium status is saved locally and a start/expiry record is
 * sent through SettingsViewModel. skuDetails is shared state: the product query callback writes
 * it, and both launchPurchaseFlow and updateUserSubscriptionInfo need it set first.
 */
package com.velredor.app.ui.settings

import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.velredor.app.R
import com.velredor.app.data.PreferenceManager
import com.velredor.app.data.post.SubscriptionPost
import com.velredor.app.ui.BaseActivity
import com.velredor.app.util.Utils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SubscribeActivity : BaseActivity() {
    /**
     * Set asynchronously by the processPurchases query callback; stays null if billing setup fails
     * or the query returns no products.
     */
    var skuDetails: ProductDetails? = null
    private val settingsModel: SettingsViewModel by viewModels()

    /**
     * Receives results of flows started by launchPurchaseFlow. Only an OK result with a non-null
     * list reaches handlePurchase; cancellations and errors are dropped without any UI feedback.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            } else {
            }
        }

    /**
     * Lazy so the client is built from the Activity context on first use in initBillingClient,
     * after purchasesUpdatedListener has been initialised.
     */
    private val billingClient: BillingClient by lazy {
        BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
    }

    // Simple cache of formatted price (first available subscription offer)
    companion object {
        /**
         * Volatile because the value is written from a billing callback and may be read from
         * another thread; being in the companion, it outlives this Activity instance.
         */
        @Volatile
        var cachedFormattedPrice: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)
        initActions()
        initMessageSubscriber()
        // Runs after the observers are registered, so view model updates triggered by billing
        // callbacks already have an observer.
        initBillingClient()

        // Set subscription button text
        val btnSubscribe: Button = findViewById(R.id.btn_subscribe_now)
        val buttonText = getString(R.string.subscribe_btn_text)
        // Fills the resource's format placeholder with a fixed price string; the store price
        // fetched in processPurchases does not change this text.
        btnSubscribe.text = String.format(buttonText, "$4.49")

        // Load varying content in WebView
        val webView = findViewById<WebView>(R.id.wv_subscribe)
        webView.loadUrl("https://subscriptions.example/subscription.php?lang=en")
    }

    private fun initActions() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        val btnSubscribe: Button = findViewById<Button>(R.id.btn_subscribe_now)
        btnSubscribe.setOnClickListener { launchPurchaseFlow() }
    }

    private fun initMessageSubscriber() {
        settingsModel.successMessage.observe(this, object : Observer<String?> {
            override fun onChanged(s: String?) {
            }
        })

        settingsModel.loadingVisibility.observe(this, object : Observer<Boolean?> {
            override fun onChanged(show: Boolean?) {
                // The view model must not post null here, since the non-null assertion would
                // throw.
                if (show!!) {
                    (findViewById<View?>(R.id.progress_subscribe) as ProgressBar).visibility = View.VISIBLE
                } else {
                    (findViewById<View?>(R.id.progress_subscribe) as ProgressBar).visibility = View.GONE
                }
            }
        })

        settingsModel.errorMessage.observe(this, object : Observer<String?> {
            override fun onChanged(s: String?) {
                // As above, a null error message would throw instead of showing a toast.
                showToastMessage(s!!)
            }
        })
    }

    private fun initBillingClient() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Both queries start only on OK; on any other code skuDetails stays null, so the
                // subscribe button just shows the request_failed toast.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Billing client ready
                    processPurchases()
                    getAllPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                // Disconnection is only logged; no reconnect is attempted, so later billing calls
                // on this client fail until the screen is reopened.
                Log.e("SubscribeActivity", "Billing client disconnected")
            }
        })
    }

    fun loadSkuData() {
        // Create query params for subscriptions
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("product_id_example")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()

        // The query result is not used here
        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams,
            ProductDetailsResponseListener { billingResult, productDetailsList -> }
        )
    }

    fun launchPurchaseFlow() {
        // Guards against tapping before the product query has returned.
        if (skuDetails == null) {
            showToastMessage(getString(R.string.request_failed))
            return
        }
        // Uses the first subscription offer only; a product without offers, or with a blank token,
        // cannot be bought from here.
        val offerToken = skuDetails!!.subscriptionOfferDetails?.firstOrNull()?.offerToken
        if (offerToken.isNullOrBlank()) {
            showToastMessage(getString(R.string.request_failed))
            return
        }
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(skuDetails!!)
                .setOfferToken(offerToken)
                .build()
        )
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()
        // The outcome arrives later in purchasesUpdatedListener, not as a return value here.
        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    fun processPurchases() {
        // Query the subscription product details
        val skuList: MutableList<QueryProductDetailsParams.Product?> =
            mutableListOf<QueryProductDetailsParams.Product?>()
        skuList.add(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("equibreedvetpro")
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        )

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(skuList)
            .build()

        // The response code is ignored; on failure the list is expected to be empty, so nothing is
        // set.
        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams,
            ProductDetailsResponseListener { _: BillingResult, productDetailsList: MutableList<ProductDetails> ->
                for (productDetails in productDetailsList) {
                    // With several products returned, the last one wins, since each iteration
                    // overwrites skuDetails.
                    skuDetails = productDetails

                    val offers = productDetails.subscriptionOfferDetails
                    val firstOffer = offers?.getOrNull(0)
                    val formatted = firstOffer?.pricingPhases
                        ?.pricingPhaseList
                        ?.getOrNull(0)
                        ?.formattedPrice

                    // Blank prices never overwrite the cache, so an earlier good value survives a
                    // later product with no pricing phase.
                    if(!formatted.isNullOrBlank()){
                        cachedFormattedPrice = formatted
                    }
                }
            })
    }

    fun handlePurchase(purchase: Purchase) {
        // Pending purchases and ones already acknowledged are skipped, so re-running
        // getAllPurchases on each connect does not record the same subscription twice.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
            billingClient.acknowledgePurchase(
                acknowledgePurchaseParams.build(),
                AcknowledgePurchaseResponseListener { billingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Only a successful acknowledgement records the subscription; a failed one
                        // is retried the next time getAllPurchases runs.
                        updateUserSubscriptionInfo()
                    }
                }
            )
        }
    }

    private fun updateUserSubscriptionInfo() {
        // If an owned purchase is acknowledged before processPurchases has filled skuDetails,
        // nothing is recorded.
        if (skuDetails != null && skuDetails!!.productId != null) {
            // Get current subscription information
            val productId = skuDetails!!.productId
            // Premium status is saved locally before, and independently of, the view model update.
            PreferenceManager.getInstance().savePremiumStatus(true)
            // Format dates for subscription duration
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val now = Date()
            val subscriptionStartDate: String = sdf.format(now)

            // Expiry date is 30 days after the start date
            val calendar = Calendar.getInstance()
            calendar.time = now
            val daysToAdd = 30
            // Adding DAY_OF_MONTH rolls into later months as needed: a start on day 20 of a 31-day
            // month gives day 19 of the next month, at the same time of day.
            calendar.add(Calendar.DAY_OF_MONTH, daysToAdd)
            val subscriptionExpiry: String = sdf.format(calendar.getTime())

            val subscription: SubscriptionPost =
                SubscriptionPost(Utils.getUser().id ?: "", "1", subscriptionStartDate, subscriptionExpiry, productId, "android")


            // Update ViewModel
            settingsModel.updateUserSubscription(subscription)
        }
    }

    /**
     * Consumes the purchase token so the same item can be bought again; the response is discarded.
     */
    fun consumePurchase(purchase: Purchase) {
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build()

        billingClient.consumeAsync(
            consumeParams,
            object : ConsumeResponseListener {
                override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
                }
            }
        )
    }

    /**
     * Re-reads subscriptions already owned each time billing connects and passes each through
     * handlePurchase, catching purchases whose acknowledgement did not complete earlier.
     */
    fun getAllPurchases() {
        val queryPurchasesParams =
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()


        billingClient.queryPurchasesAsync(
            queryPurchasesParams,
            PurchasesResponseListener { result: BillingResult, list: MutableList<Purchase> ->
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (purchase in list) {
                        handlePurchase(purchase)
                    }
                }
            })
    }
}
