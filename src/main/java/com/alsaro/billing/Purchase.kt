package com.alsaro.billing

import org.json.JSONObject
import java.util.Objects

/**
 * Modeling basic information about a Google Play purchase. Includes inapp items and subscriptions.
 */
class Purchase(
    val itemType: Type,
    // a unique identifier for the purchase
    val orderId: String,
    val payload: String?,
    // sku's purchased
    val skus: List<String>,
    val purchaseTime: Long,
    val purchaseState: Int,
    val signature: String?,
    // purchase token - a unique id for the purchase
    val purchaseToken: String,
    // debugging helper, containing a display string of how this purchase was made
    val info: String?,
    // receipt data of how the purchase was made
    val receipt: String?,
) {
    enum class Type {
        INAPP, SUBSCRIPTION
    }

    /**
     * Empty string when skus is empty, so callers never get null here.
     */
    val firstSku: String = skus.stream().findFirst().orElse("")

    val sku: String
        get() = firstSku

    // the store's signed purchase data, kept as the receipt
    val purchaseData: String?
        get() = receipt

    /**
     * From the Play store's purchase JSON (itemType "inapp" or "subs") and its signature.
     */
    constructor(itemType: String, json: String, signature: String?) : this(itemType, JSONObject(json), json, signature)

    private constructor(itemType: String, o: JSONObject, json: String, signature: String?) : this(
        if (itemType == "subs") Type.SUBSCRIPTION else Type.INAPP,
        o.optString("orderId"),
        o.optString("developerPayload"),
        listOf(o.optString("productId")),
        o.optLong("purchaseTime"),
        o.optInt("purchaseState"),
        signature,
        o.optString("token", o.optString("purchaseToken")),
        json,
        json)

    fun typeName(): String {
        return typeToString(itemType)
    }

    /**
     * Signature, info and receipt are ignored; skus compare as sets, so order and duplicates do
     * not matter.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val purchase = o as Purchase?
        // signature is not included in the equality
        return (purchaseTime == purchase!!.purchaseTime
                && purchaseState == purchase.purchaseState
                && itemType == purchase.itemType
                && orderId == purchase.orderId
                && payload == purchase.payload
                && skus.containsAll(purchase.skus)
                && purchase.skus.containsAll(skus)
                && purchaseToken == purchase.purchaseToken)
    }

    /**
     * Hashes only the token, which equals() also compares, so equal purchases always share a hash.
     */
    override fun hashCode(): Int {
        return Objects.hash(purchaseToken)
    }

    override fun toString(): String {
        return "PurchaseInfo(type:" + typeName() + "):" + info
    }

    companion object {
        /**
         * Nullable so a missing type maps to "unknown" instead of throwing.
         */
        fun typeToString(type: Type?): String {
            return when (type) {
                Type.INAPP -> "inapp"
                Type.SUBSCRIPTION -> "subs"
                else -> "unknown"
            }
        }
    }
}
