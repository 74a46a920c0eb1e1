/*
 * Builds a JSON-ready snapshot of a fax job. from copies the sender fields, formats lastChanged
 * into the utc string, and converts every file and recipient through their own from methods, so
 * nested files carry no progress or status. fromJson reads it back.
 */
package com.alsaro

import androidx.annotation.Keep
import com.alsaro.util.AppUtil

@Keep
class FaxableJobApi(
    val setupid: String?,
    val senderName: String?,
    val senderPhone: String?,
    val utc: String?,
    val fileList: List<FaxableFileApi>?,
    val recipientList: List<FaxableRecipientApi>?)
{
    fun toJson(): String { return AppUtil.createGson().toJson(this) }

    companion object
    {
        @JvmStatic
        fun from(faxableJob: FaxableJob): FaxableJobApi
        {
            // The arguments are positional, so they must stay in the constructor's parameter
            // order.
            return FaxableJobApi(
                    faxableJob.setupid,
                    faxableJob.senderName,
                    faxableJob.senderPhone,
                    AppUtil.formatUtc(faxableJob.lastChanged),
                    faxableJob.fileList.map { file: FaxableFile -> FaxableFileApi.from(file) },
                    faxableJob.recipientList.map { recipient: FaxableRecipient -> FaxableRecipientApi.from(recipient) }
            )
        }

        @JvmStatic
        fun fromJson(json: String): FaxableJobApi = AppUtil.createGson().fromJson<FaxableJobApi>(json, FaxableJobApi::class.java)
    }
}
