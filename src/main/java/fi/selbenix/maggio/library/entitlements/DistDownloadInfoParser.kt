/*
 * Turns a JSON response body into a DistDownloadInfo and reports the outcome as a Result constant,
 * attaching the parsed value to OK. Malformed JSON or URLs are logged and yield PARSING_FAILED,
 * while well-formed JSON lacking required fields yields INVALID_ENTITLEMENT.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.extensions.nonEmptyString
import fi.selbenix.richiekit.Log
import org.json.JSONObject
import java.net.URL

object DistDownloadInfoParser {

    enum class Result {
        OK,
        PARSING_FAILED,
        INVALID_ENTITLEMENT;

        var downloadInfo: DistDownloadInfo? = null
            private set
        fun downloadInfo(downloadInfo: DistDownloadInfo): Result {
            this.downloadInfo = downloadInfo
            return this
        }
    }

    fun parse(json: String): Result {
        try {
            val obj = JSONObject(json);

            val archiveUrl: String? = obj.nonEmptyString("archive_url")
            val metadataUrl: String? = obj.nonEmptyString("metadata_url")
            val variantName: String? = obj.nonEmptyString("variant_name")
            val metadataVersion: Int = obj.optInt("metadata_version")
            val packageVersion: Int = obj.optInt("package_version")
            val iv: String? = obj.nonEmptyString("iv")
            val key: String? = obj.nonEmptyString("key")
            val sourceIv: String? = obj.nonEmptyString("source_iv")

            // optInt returns 0 for a missing or non-numeric field, so absent versions fail the
            // greater-than-zero test. Either iv or source_iv is enough on its own, and
            // variant_name may be null.
            if (archiveUrl == null || metadataUrl == null || (iv == null && sourceIv == null) || key == null || metadataVersion <= 0 || packageVersion <= 0)
                return Result.INVALID_ENTITLEMENT

            check(key != null)

            // URL() throws on a malformed address, which the catch below turns into
            // PARSING_FAILED.
            val downloadInfo = DistDownloadInfo(URL(archiveUrl), URL(metadataUrl), variantName, metadataVersion, packageVersion, iv, key!!, sourceIv)
            return Result.OK.downloadInfo(downloadInfo)

        } catch (e: Exception) {
            Log.error(e)
        }
        return Result.PARSING_FAILED
    }
}
