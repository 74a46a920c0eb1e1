/*
 * Carries one fax file's fields in a flat form for JSON. from copies the identity and size fields
 * out of a FaxableFile and leaves progress, page count and status null. toJson and fromJson
 * convert it through AppUtil's Gson.
 */
package com.alsaro

import androidx.annotation.Keep
import com.alsaro.util.AppUtil

@Keep
class FaxableFileApi(
    val setupid: String?,
    val hashid: String?,
    val displayname: String?,
    val filetype: String?,
    val filesize: Long?,
    val progress: String? = null,
    val pagecount: Int? = null,
    val statusmsg: String? = null)
{
    companion object
    {
        @JvmStatic
        fun from(file: FaxableFile): FaxableFileApi {
            return FaxableFileApi(
                    setupid = file.setupid,
                    hashid = file.hashid,
                    displayname = file.displayname,
                    filetype = file.filetype,
                    filesize = file.filesize)
        }

        @JvmStatic
        fun fromJson(json: String): FaxableFileApi { return AppUtil.createGson().fromJson<FaxableFileApi>(json, FaxableFileApi::class.java) }
    }

    /**
     * A missing page count reads as zero, so a file built by from reports 0 pages.
     */
    val pages : Int
        get() = pagecount ?: 0

    fun toJson(): String { return AppUtil.createGson().toJson(this) }

}
