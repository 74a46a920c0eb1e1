/*
 * Connects to the Google Play Billing client for one product type (one-time or subscription) and
 * keeps in-memory caches of verified owned purchases and product details. Every connect creates a
 * new client and bumps requestCounter; async listeners capture that number so replies from
 * replaced clients can be told apart. Work that needs a live connection goes through whenReady,
 * which queues it until setup finishes. queryInventory chains a purchase query, then a
 * product-details query for owned and configured SKUs. A purchase launched with startPurchasing
 * needs those details already cached, and its outcome returns through the client listener into
 * processBillingResult and addPurchase, which verify, acknowledge and record it before calling
 * callback.
 */
package com.alsaro.billing

import android.app.Activity
import android.content.Context

import com.alsaro.BaseApp
import com.alsaro.Logger
import com.alsaro.SkuConfig

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import res.R
import util.FileUtils

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class GoogleBillingAPI(context: Context, appsig: String, purchaseType: Purchase.Type) : BillingProvider()
{
    /**
     * Set true only by the current client's setup callback and false by its disconnect callback;
     * isReady and every query check it.
     */
    private var ready = false
    /**
     * Keyed by the purchase's firstSku, so each product has at most one cached purchase.
     */
    private val purchases: MutableMap<String, Purchase> = ConcurrentHashMap()
    private val skuDetails: MutableMap<String, SkuDetails> = ConcurrentHashMap()
    /**
     * Raw library objects kept next to skuDetails because launchPurchaseFlow must pass them back
     * into BillingFlowParams.
     */
    private val productDetails: MutableMap<String, ProductDetails> = ConcurrentHashMap()
    /**
     * Handlers waiting for a connection, drained once when setup finishes.
     */
    private val pendingCallbacks: MutableList<() -> Unit> = ArrayList()
    private var billingClient: BillingClient? = null
    /**
     * Starts at construction time, so the first connect from init is never throttled.
     */
    private var retryAfter = Instant.now()

    /**
     * Generation number: each connect increments it, and callbacks compare their captured copy to
     * spot replies from a superseded client.
     */
    private var requestCounter = 1000
    private val purchaseType: Purchase.Type
    private val skuType: String
    private val appSignature: String

    init {
        Logger.debug(this, "Billing created for ${Purchase.typeName(purchaseType)}")
        this.purchaseType = purchaseType
        skuType = if( purchaseType == Purchase.Type.INAPP ) BillingClient.ProductType.INAPP else BillingClient.ProductType.SUBS
        appSignature = appsig
        connect()
    }

    /**
     * Builds a fresh client, replacing the old reference, and starts an async setup whose listener
     * only acts if it still belongs to the newest attempt.
     */
    private fun connect()
    {
        // Only attempt to connect every 5 seconds max.
        if (Instant.now().isBefore(retryAfter))
            return

        // A call made before this instant returns at once, so a burst of retries within five
        // seconds produces one new client.
        retryAfter = Instant.now().plusSeconds(5)
        val client = BillingClient.newBuilder(BaseApp.get())
            .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
            .enablePendingPurchases()
            .build()
        billingClient = client
        // For example, init makes request 1001 and a later retry makes 1002; when 1001's setup
        // then finishes, 1001 != 1002, so that client is closed and ready is left alone.
        val reqId = ++requestCounter

        Logger.info(this, "Billing service requested ($reqId).")

        val billingClientStateListener = object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult)
            {
                Logger.info(this, "Billing service connected ($reqId).")
                if( reqId != requestCounter )
                {
                    client.endConnection()
                    return
                }

                ready = true

                // Run each queued callback only once
                val callbacks = ArrayList(pendingCallbacks)
                pendingCallbacks.clear()
                for (callback in callbacks)
                    callback()
            }

            override fun onBillingServiceDisconnected()
            {
                Logger.info(this, "Billing service disconnected ($reqId).")
                if( reqId != requestCounter )
                {
                    client.endConnection()
                    return
                }

                ready = false
            }
        }

        client.startConnection(billingClientStateListener)
    }

    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<com.android.billingclient.api.Purchase>?)
    {
        processBillingResult(billingResult, purchases)
    }

    /**
     * Starts the Play purchase screen for a SKU whose ProductDetails were cached earlier by
     * querySkuDetails; the purchase result itself arrives later through onPurchasesUpdated.
     */
    private fun launchPurchaseFlow(activity: Activity, sku: String, extradata: String?)
    {
        try
        {
            Logger.info(this, "Purchasing sku $sku")

            val client = billingClient
            // Captured only for the error log, to show which connection generation was in use.
            val reqId = requestCounter

            if (!isReady() || client == null)
            {
                Logger.error(this, "Error purchasing sku $sku, billing service NOT ready, $extradata" )
                callback.onFailure(PurchaseResult.ResultCode.STORE_UNAVAILABLE, BaseApp.get().getString(R.string.storePurchaseFailed))
                // Reports failure first, then schedules a reconnect so a later attempt can find
                // the service ready.
                FileUtils.runDelayed(1) { retryConnectAfterPurchase() }
                return
            }

            // Missing whenever the SKU was not among those queried by querySkuDetails or the query
            // has not returned yet.
            val productDetails = productDetails[sku]
            if( productDetails == null )
            {
                Logger.error(this, "Error purchasing sku $sku, item details not available, $extradata" )
                callback.onFailure(PurchaseResult.ResultCode.STORE_UNAVAILABLE, "Item not available for purchase" )
                return
            }

            val builder = BillingFlowParams.ProductDetailsParams
                .newBuilder()
                .setProductDetails(productDetails)

            // Uses the first subscription offer, if there is one
            productDetails.subscriptionOfferDetails?.get(0)?.offerToken?.let { token ->
                builder.setOfferToken(token)
            }

            val params = BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(listOf(builder.build()))
                .build()

            // OK only means the purchase screen opened; success or cancel is reported later by
            // processBillingResult.
            val responseCode = client.launchBillingFlow(activity, params).responseCode
            when(responseCode)
            {
                BillingResponseCode.OK -> Logger.debug(this, "Launching buy intent for $sku")
                BillingResponseCode.ITEM_ALREADY_OWNED ->
                {
                    Logger.info(this, "Duplicate purchase attempt, item already owned $sku, $extradata")

                    // Refresh the inventory: report success if the item is now owned, otherwise
                    // assume the previous purchase is still pending and report an error.
                    queryInventory {
                        if (purchases.containsKey(sku))
                        {
                            callback.onSuccess()
                        }
                        else
                        {
                            Logger.info(this, "Duplicate item $sku not found in purchases. Assuming purchase is pending, $extradata")
                            callback.onFailure(PurchaseResult.ResultCode.PURCHASE_FAILED, "A previous purchase request is being processed.\n\nAdditional purchases of the same item are not possible until the previous request has completed processing.")
                        }
                    }
                }
                else ->
                {
                    Logger.error(this, "Error purchasing sku $sku, launchBillingFlow returned $responseCode ($reqId)")
                    callback.onFailure(PurchaseResult.ResultCode.STORE_UNAVAILABLE, BaseApp.get().getString(R.string.storePurchaseFailed))
                    FileUtils.runDelayed(1) { retryConnectAfterLaunchError() }
                }
            }
        }
        catch (e: Exception)
        {
            Logger.exception(this, "Error purchasing sku $sku, ${e.message}", e)
            callback.onFailure(PurchaseResult.ResultCode.PURCHASE_FAILED, "Purchase Failed")
        }
    }

    private fun retryConnectAfterPurchase() = connect()

    private fun retryConnectAfterLaunchError() = connect()

    /**
     * Sends a purchase query on the current client and calls completionHandler with false if not
     * ready, on an exception, or on a non-OK reply.
     */
    private fun queryPurchases(completionHandler: (Boolean) -> Unit)
    {
        try
        {
            val client = billingClient
            if (!isReady() || client == null)
            {
                Logger.error(this, "Error querying purchases, billing service NOT ready")
                completionHandler(false)
                return
            }

            val reqId = requestCounter

            val params = QueryPurchasesParams.newBuilder().setProductType(skuType).build()

            val listener = PurchasesResponseListener { billingResult, purchases ->
                onQueryPurchasesResponse(reqId, completionHandler, billingResult, purchases) }

            client.queryPurchasesAsync(params, listener)
        }
        catch( e: Exception )
        {
            Logger.exception(this, "Exception in getPurchases", e)
            completionHandler(false);
        }
    }

    /**
     * Adds each returned purchase, so only PURCHASED, signature-verified ones end up cached;
     * unacknowledged ones are recorded later, after this handler may already have reported true.
     */
    private fun onQueryPurchasesResponse(reqId: Int, completionHandler: (Boolean) -> Unit, billingResult: BillingResult, purchases: List<com.android.billingclient.api.Purchase>)
    {
        if (billingResult.responseCode != BillingResponseCode.OK)
        {
            Logger.info(this, "Error queryPurchasesAsync: ${billingResult.debugMessage} ($reqId)")
            completionHandler(false)
            return
        }

        for (purchase in purchases)
        {
            addPurchase(purchaseType, purchase)
        }

        completionHandler(true)
    }

    /**
     * Requests ProductDetails for the given SKUs; results are stored later by
     * onSkuDetailsResponse, so the call itself returns nothing and does nothing when not ready or
     * given an empty list.
     */
    private fun querySkuDetails(skus: List<String>)
    {
        if( skus.size == 0 )
        {
            Logger.debug(this, "getSkuDetails: nothing to do because there are no SKUs.")
            return
        }

        val client = billingClient
        val reqId = requestCounter

        if (!isReady() || client == null)
        {
            Logger.error(this, "Error getSkuDetails, billing service NOT ready")
            return
        }

        val list =
            skus.map {
                sku ->
                QueryProductDetailsParams
                    .Product
                    .newBuilder()
                    .setProductId(sku)
                    .setProductType(skuType)
                    .build()
            }

        val params = QueryProductDetailsParams
            .newBuilder()
            .setProductList(list)

        client.queryProductDetailsAsync(params.build()) {
                billingResult, detailsList -> onSkuDetailsResponse(reqId, billingResult, detailsList)
        }
    }

    /**
     * On a non-OK reply it schedules a reconnect instead of storing anything; an OK reply with an
     * empty list leaves the caches as they were.
     */
    private fun onSkuDetailsResponse(reqId: Int, billingResult: BillingResult, detailsList: List<ProductDetails>)
    {
        if (billingResult.responseCode != BillingResponseCode.OK)
        {
            Logger.info(this, "Error getSkuDetails: ${billingResult.debugMessage} ($reqId)")
            FileUtils.runDelayed(1) { retryConnectAfterSkuError() }
            return
        }

        if( detailsList.isEmpty() )
        {
            Logger.info(this, "getSkuDetails: no results returned")
            return
        }

        for (details in detailsList)
        {
            // Price fields come from oneTimePurchaseOfferDetails, so for subscriptions they are
            // null and the micros amount falls back to 0; for a one-time product, 990000 micros
            // means 0.99 in the given currency.
            val sd = SkuDetails(
                purchaseType
               ,details.productId
               ,details.productType
               ,details.oneTimePurchaseOfferDetails?.formattedPrice
               ,details.oneTimePurchaseOfferDetails?.priceCurrencyCode
               ,details.title
               ,details.description
               ,details.toString()
               ,details.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0
            )

            Logger.debug(this, "Got sku details: $sd")

            skuDetails[sd.sku] = sd
            productDetails[sd.sku] = details
        }
    }

    private fun retryConnectAfterSkuError() = connect()

    /**
     * Starts an async consume of the purchase token; the result is handled in onConsumeResponse,
     * while an early return for not ready or empty token sends no callback.
     */
    private fun consumePurchase(purchase: Purchase)
    {
        try
        {
            val token = purchase.purchaseToken
            val sku = purchase.firstSku
            Logger.info(this, "Consuming sku $sku, token $token")

            val client = billingClient
            if (!isReady() || client == null)
            {
                Logger.error(this, "Error consuming sku $sku, billing service NOT ready")
                return
            }

            if( FileUtils.isEmpty(token) )
            {
                Logger.error(this, "Error consuming sku $sku, token is null")
                return
            }

            val reqId = requestCounter
            val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()
            client.consumeAsync(params) { billingResult, _ ->
                onConsumeResponse(sku, reqId, billingResult)
            }
        }
        catch( e: Exception )
        {
            Logger.exception(this, "Error consuming purchase", e)
            // An exception here still reports success to the callback.
            callback.onSuccess()
        }
    }

    /**
     * Drops the SKU from the cache before looking at the result; on an error the inventory refresh
     * puts it back if the store still reports it owned.
     */
    private fun onConsumeResponse(sku: String, reqId: Int, billingResult: BillingResult)
    {
        purchases.remove(sku)

        if (billingResult.responseCode != BillingResponseCode.OK)
        {
            Logger.error(this, "Error consuming sku $sku, code ${billingResult.responseCode}, ${billingResult.debugMessage} ($reqId)")

            // If we got an error, need to verify server state...
            queryInventory { callback.onSuccess() }
            return
        }

        Logger.debug(this, "Successfully consumed sku: $sku")
        callback.onSuccess()
    }

    /**
     * Maps a purchase-update response code to a callback outcome; for OK, success of new purchases
     * is reported from onAcknowledgeResponse once addPurchase's acknowledgement succeeds.
     */
    private fun processBillingResult(billingResult: BillingResult, purchases: List<com.android.billingclient.api.Purchase>?)
    {
        val result = billingResult.responseCode
        Logger.info(this, "Processing billing result $result ${billingResult.debugMessage}")

        try
        {
            when (result)
            {
                BillingResponseCode.OK ->
                {
                    if (purchases == null) {
                        Logger.info(this, "Empty purchases list")
                        callback.onFailure(PurchaseResult.ResultCode.PURCHASE_FAILED, "Purchase not found")
                    }
                    else
                    {
                        for (purchase in purchases) {
                            addPurchase(purchaseType, purchase)
                        }
                    }
                }

                BillingResponseCode.USER_CANCELED ->
                {
                    Logger.info(this, "User canceled purchase")
                    callback.onFailure(PurchaseResult.ResultCode.USER_CANCELED, "Payment declined or purchase canceled")
                }

                BillingResponseCode.ITEM_UNAVAILABLE ->
                {
                    Logger.info(this, "Unable to purchase item, Google says item is unavailable")
                    callback.onFailure(PurchaseResult.ResultCode.PURCHASE_FAILED, "Item unavailable")
                }

                BillingResponseCode.DEVELOPER_ERROR ->
                {
                    Logger.info(this, "Unable to purchase, Google claims developer error")
                    callback.onFailure(PurchaseResult.ResultCode.PURCHASE_FAILED, "Purchase rejected")
                }

                BillingResponseCode.ITEM_ALREADY_OWNED ->
                {
                    Logger.info(this, "Unable to purchase item, Google says item has already been purchased")

                    // If we got an error, need to verify server state...
                    queryInventory { callback.onSuccess() }
                }

                // Treated as success, the same as a finished purchase.
                BillingResponseCode.ITEM_NOT_OWNED ->
                {
                    callback.onSuccess()
                }

                else ->
                {
                    // Any other code, such as a service error, triggers a delayed reconnect as
                    // well as a failure report.
                    val reqId = requestCounter
                    Logger.info(this, "Reconnecting to billing due to response code: ${billingResult.responseCode} ($reqId)")
                    FileUtils.runDelayed(1) { retryConnectAfterResponse() }
                    callback.onFailure(PurchaseResult.ResultCode.PURCHASE_FAILED, BaseApp.get().getString(R.string.storePurchaseFailed))
                }
            }
        }
        catch (e: Exception)
        {
            Logger.exception(this, "Error processing billing result", e)
        }
    }

    private fun retryConnectAfterResponse() = connect()

    /**
     * Refreshes details for every SKU already owned plus the configured SKU list, so purchases can
     * be launched and owned items priced.
     */
    private fun queryDefaultSkuDetails()
    {
        Logger.debug(this, "Querying default SKU details.")

        val list = ArrayList<String>()
        list.addAll(purchases.keys)
        list.addAll(SkuConfig.instance().skuList())

        querySkuDetails(list)
    }

    /**
     * Only purchases in PURCHASED state that pass SignatureVerifier against appSignature are
     * cached; pending or unverified ones are dropped without a callback.
     */
    private fun addPurchase(type: Purchase.Type, purchase: com.android.billingclient.api.Purchase)
    {
        if (purchase.purchaseState != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED)
            return

        try
        {
            Logger.debug(this, "Adding purchase: ${purchase.originalJson}")
            Logger.debug(this, "Purchase sig: ${purchase.signature}")
            if( !SignatureVerifier.verify(appSignature, purchase.originalJson, purchase.signature) )
            {
                Logger.error(this, "Purchase signature verification **FAILED**. Not adding purchased item.")
                Logger.error(this, "   Purchase data: ${purchase.originalJson}")
                Logger.error(this, "   Signature: ${purchase.signature}")
                return
            }

            // idHash comes from the purchase token and is given to noNull together with orderId to
            // produce the stored orderId.
            val idHash = FileUtils.truncate(purchase.purchaseToken, 24, "")
            val orderId = FileUtils.noNull(purchase.orderId, idHash);
            val p = Purchase(
                type
              ,orderId
              ,purchase.packageName
              ,purchase.products
              ,purchase.purchaseTime
              ,purchase.purchaseState
              ,purchase.developerPayload
              ,purchase.purchaseToken
              ,purchase.originalJson
              ,purchase.signature
            )

            // Acknowledged purchases are cached at once without calling the callback, as happens
            // for each owned item during an inventory query.
            if( purchase.isAcknowledged )
            {
                // already acknowledged
                Logger.info(this, "Existing owned sku ${p.firstSku}")
                this.purchases[p.firstSku] = p
            }
            else
            {
                // new purchases are recorded once the acknowledgement succeeds
                val ackParams =
                    AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

                val client: BillingClient? = billingClient
                // With no client the acknowledgement is never sent, so the purchase is not
                // recorded.
                client?.acknowledgePurchase(ackParams) { response -> onAcknowledgeResponse(p, response) }
            }
        }
        catch (e: Exception)
        {
            Logger.warning(this, "Error parsing purchase", e)
        }
    }

    /**
     * Caches the purchase and reports success only after the acknowledgement returns OK; on
     * failure it schedules an inventory refresh, which sends the still unacknowledged purchase
     * through addPurchase again.
     */
    private fun onAcknowledgeResponse(p: com.alsaro.billing.Purchase, billingResult: BillingResult)
    {
        if (billingResult.responseCode != BillingResponseCode.OK)
        {
            Logger.error(GoogleBillingAPI::class.java, "Error acknowledging ${p.firstSku}, ${billingResult.responseCode}: ${billingResult.debugMessage}")

            // If we got an error, need to verify server state...
            FileUtils.runDelayed(1000) { retryConnectAfterAcknowledgeError() }
        }
        else
        {
            Logger.info(this, "New owned sku ${p.firstSku}")
            this.purchases[p.firstSku] = p
            callback.onSuccess()
        }
    }

    private fun retryConnectAfterAcknowledgeError()
    {
        queryInventory { }
    }

    /**
     * Runs the handler now if connected, otherwise queues it for the next successful setup of the
     * current client.
     */
    fun whenReady(completionHandler: () -> Unit)
    {
        if( !isReady() )
        {
            pendingCallbacks.add(completionHandler)
        }
        else
        {
            completionHandler()
        }
    }

    override fun consume(purchase: Purchase)
    {
        consumePurchase(purchase)
    }

    override fun getOwnedPurchases(): List<Purchase>
    {
        // Returns a copy so callers see a snapshot that later cache updates do not change.
        return ArrayList(purchases.values);
    }

    /**
     * On a miss it starts an async details query, but the second lookup only sees entries already
     * stored, since results land later through onSkuDetailsResponse.
     */
    override fun getSkuDetails(sku: String): SkuDetails?
    {
        var skuDetails = this.skuDetails[sku]
        if( skuDetails != null )
            return skuDetails

        querySkuDetails(listOf(sku))
        return this.skuDetails[sku]
    }

    override fun isReady(): Boolean = ready

    /**
     * Waits for a connection, refreshes purchases, then starts the details query and calls
     * completionHandler; the handler runs even when the purchase query failed and before details
     * have arrived.
     */
    override fun queryInventory(completionHandler: () -> Unit)
    {
        whenReady {
            Logger.debug(this, "Querying purchases");
            queryPurchases {
                queryDefaultSkuDetails();
                completionHandler();
            }
        }
    }

    /**
     * Deferred through whenReady so a purchase requested during connection setup starts once the
     * client is usable.
     */
    override fun startPurchasing(activity: Activity, sku: String, extradata: String?)
    {
        whenReady { launchPurchaseFlow(activity, sku, extradata) }
    }
}
