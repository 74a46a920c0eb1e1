package com.alsaro.billing

import a6.c_2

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
        @c_2("COMPLETED")
        COMPLETED,

        @c_2("USER_CANCELED")
        USER_CANCELED,

        @c_2("STORE_UNAVAILABLE")
        STORE_UNAVAILABLE,

        @c_2("PURCHASE_FAILED")
        PURCHASE_FAILED,
    }

    companion object {
        /**
         * Shared instance with an empty description for the success case.
         */
        val completedResult = PurchaseResult(ResultCode.COMPLETED, "")
    }
}
