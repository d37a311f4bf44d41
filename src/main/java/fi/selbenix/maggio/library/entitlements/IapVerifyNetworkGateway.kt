/*
 * Sends purchase descriptions as a JSON POST to the iapverify URL and turns the asynchronous
 * download into a Kovenant promise. The public method builds the request. The private overload
 * then attaches a completion listener and queues the download. The promise resolves with the
 * parsed response and its raw text, so callers can cache the text exactly as received.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.richiekit.URLDownload
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import java.net.URL

/**
 * Gateway to the iapverify API for performing products-related network requests.
 */
class IapVerifyNetworkGateway(private val iapVerifyUrl: URL,
                              private val appdataNetworking: IAppdataNetworking) {

    fun purchasedProducts(requestContent: InAppPurchaseDescriptions): Promise<Pair<IapVerifyResponse, String>, Exception> {
        return purchasedProducts(entitlementsRequest(requestContent))
    }

    private fun entitlementsRequest(requestContent: InAppPurchaseDescriptions): URLDownload {
        val download = appdataNetworking.downloadToMemory(iapVerifyUrl)
        download.setRequestMethod(URLDownload.RequestMethod.POST)
        download.setRequestHeader("Content-Type", "application/json")
        download.bytesToUpload = requestContent.jsonRepresentation().toByteArray()
        return download
    }

    private fun purchasedProducts(download: URLDownload):
            Promise<Pair<IapVerifyResponse, String>, Exception> {
        val deferred = deferred<Pair<IapVerifyResponse, String>, Exception>()
        download.setListener(object: URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                val result = download.getResponseAsUTF8String()
                // A missing body rejects even if the status was successful; the download's error,
                // which may be null, is wrapped as the cause.
                if (result == null) {
                    deferred.reject(Exception(error))
                    return
                }

                // Integer division keeps only the hundreds digit, so any status from 200 to 299
                // counts as success; for example 204 / 100 = 2, while 404 / 100 = 4.
                if (download.httpStatusCode / 100 == 2) {
                    val response = IapVerifyResponse.response(result)
                    if  (response != null) {
                        deferred.resolve(Pair(response, result))
                    } else {
                        deferred.reject(Exception("could not parse response"))
                    }
                } else {
                    deferred.reject(Exception(error))
                }
            }
        })
        appdataNetworking.queueDownload(download, true)
        return deferred.promise
    }
}
