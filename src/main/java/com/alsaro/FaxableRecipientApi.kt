/*
 * Holds a fax recipient's phone and name for JSON exchange. from copies both from a
 * FaxableRecipient, and toJson and fromJson convert through the Gson built by AppUtil.createGson.
 */
package com.alsaro

import androidx.annotation.Keep
import com.alsaro.util.AppUtil

@Keep
class FaxableRecipientApi (
    val phone: String?,
    val name: String?)
{
    fun toJson(): String
    {
        return AppUtil.createGson().toJson(this)
    }

    companion object
    {
        @JvmStatic
        fun from(recipient: FaxableRecipient): FaxableRecipientApi { return FaxableRecipientApi(phone = recipient.phone, name = recipient.name) }

        @JvmStatic
        fun fromJson(json: String): FaxableRecipientApi = AppUtil.createGson().fromJson<FaxableRecipientApi>(json, FaxableRecipientApi::class.java)
    }
}
