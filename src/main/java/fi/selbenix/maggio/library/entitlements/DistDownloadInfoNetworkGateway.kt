/*
 * Fetches download info for an issue from a single endpoint. Each public method builds a
 * form-encoded POST carrying the issue guid, the accepted variants and one credential (a JWT or an
 * authorization blob), queues it and returns a promise. The response listener maps the outcome
 * onto Error: 2xx bodies go through DistDownloadInfoParser, HTTP 401 becomes ENTITLEMENTS_EXPIRED,
 * and anything else, including a missing body, becomes NETWORK. Callers such as the provider
 * branch on those constants to decide whether to retry.
 */
package fi.selbenix.maggio.library.entitlements

import android.net.Uri
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.richiekit.URLDownload
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import java.net.URL
import java.nio.charset.Charset

class DistDownloadInfoNetworkGateway(
    private val url: URL,
    private val appdataNetworking: IAppdataNetworking,
    private val variants: Array<String>,
) {

    /**
     * Each constant is one shared instance, so exception() stores the cause on that instance and
     * returns it for reject(). The field holds whatever cause was set last, and reading it before
     * any set throws.
     */
    enum class Error {
        NETWORK,
        ENTITLEMENTS_EXPIRED,
        ENTITLEMENTS_INVALID,
        UNKNOWN;

        lateinit var exception: Exception;
        fun exception(e: Exception): Error {
            this.exception = e
            return this
        }
    }

    fun downloadInfoWithJwt(
        guid: String,
        jwt: String,
    ): Promise<DistDownloadInfo, Error> {
        return downloadInfo(request(guid, jwt))
    }

    fun downloadInfoWithAuthorizationBlob(
        guid: String,
        blob: String,
    ): Promise<DistDownloadInfo, Error> {
        return downloadInfo(request(guid, null, blob))
    }

    /**
     * Joins the variants with commas before encoding, so ["a", "b"] becomes "a,b" and is sent as
     * a%2Cb. An empty array sends an empty accepted_variants value.
     */
    private fun request(guid: String, jwt: String?, blob: String? = null): URLDownload {
        var variantsString = ""

        for (variant in variants) {
            if (variantsString.length > 0) {
                variantsString += ","
            }

            variantsString += variant
        }

        val escapedGuid =
            Uri.encode(guid)
        val escapedVariants =
            Uri.encode(variantsString)

        // Uri.encode passes null through, so a missing credential stays null
        val escapedBlob =
            Uri.encode(blob)
        val escapedJwt =
            Uri.encode(jwt)

        val download = appdataNetworking.downloadToMemory(url)
        download.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
        download.setRequestMethod(URLDownload.RequestMethod.POST)

        var bodyString: String? = null;

        // The blob wins when both credentials are present. With neither, no body is attached and
        // the POST goes out empty.
        if (escapedBlob != null) {
            bodyString = "issue_guid=${escapedGuid}&accepted_variants=${escapedVariants}&blob=${escapedBlob}"
        } else if (escapedJwt != null) {
            bodyString = "issue_guid=${escapedGuid}&accepted_variants=${escapedVariants}&jwt=${escapedJwt}"
        }

        if (bodyString != null) {
            download.setBytesToUpload(bodyString.toByteArray(Charset.forName("UTF-8")))
        }

        return download
    }

    private fun downloadInfo(download: URLDownload): Promise<DistDownloadInfo, Error> {
        var deferred = deferred<DistDownloadInfo, Error>()

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, completed: Boolean, e: Exception?) {
                // A null body rejects with NETWORK before the status is checked, whatever the
                // status code was. The wrapped cause may itself be null.
                val inputJson = download.getResponseAsUTF8String() ?: run {
                    deferred.reject(Error.NETWORK.exception(Exception(e)))
                    return
                }
                // Integer division accepts the whole 2xx range, for example 204 / 100 == 2, while
                // 401 falls through to the next branch.
                if (download.getHttpStatusCode() / 100 == 2) {
                    val result = DistDownloadInfoParser.parse(inputJson)

                    when (result) {
                        DistDownloadInfoParser.Result.OK -> {
                            // Result.OK carries its payload on the shared enum constant. A missing
                            // payload is reported as UNKNOWN rather than resolving with nothing.
                            result.downloadInfo?.let {  downloadInfo ->
                                deferred.resolve(downloadInfo)
                                return
                            }
                            deferred.reject(Error.UNKNOWN.exception(Exception("got invalid result")))
                        }

                        DistDownloadInfoParser.Result.PARSING_FAILED ->
                            deferred.reject(Error.UNKNOWN.exception(Exception("could not parse response")))
                        DistDownloadInfoParser.Result.INVALID_ENTITLEMENT ->
                            deferred.reject(Error.ENTITLEMENTS_INVALID.exception(Exception("invalid entitlements")))
                    }
                } else if (download.getHttpStatusCode() == 401) {
                    deferred.reject(Error.ENTITLEMENTS_EXPIRED.exception(Exception(e)))
                } else {
                    deferred.reject(Error.NETWORK.exception(Exception(e)))
                }
            }
        })

        appdataNetworking.queueDownload(download, true)

        return deferred.promise
    }
}
