package com.alsaro.billing

import com.google.gson.annotations.SerializedName

import java.io.Serializable

// information on the result of a purchase
class PurchaseResult(
    // An enum of success and possible failure modes
    val resultCode: ResultCode,
    // Free form text describing the result
    val description: String
) : Serializable {
    enum class ResultCode {
        /**
         * Each constant carries its own name as the annotation value, keeping the serialized name
         * fixed if the constant is renamed.
         */
        @SerializedName("COMPLETED")
        COMPLETED,

        @SerializedName("USER_CANCELED")
        USER_CANCELED,

        @SerializedName("STORE_UNAVAILABLE")
        STORE_UNAVAILABLE,

        @SerializedName("PURCHASE_FAILED")
        PURCHASE_FAILED,
    }

    companion object {
        /**
         * Shared instance with an empty description for the success case.
         */
        val completedResult = PurchaseResult(ResultCode.COMPLETED, "")
    }
}
