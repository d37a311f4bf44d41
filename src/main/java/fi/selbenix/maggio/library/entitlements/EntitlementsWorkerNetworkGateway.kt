/*
 * Fetches entitlements from the worker over HTTP and returns a promise for the result. The public
 * call builds a download: it appends the JWT as a query parameter when one is given, then adds the
 * bearer token and 15-second connect and read timeouts. The download is queued with a listener
 * that settles the promise. On success the promise resolves with both the parsed response and its
 * raw text.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.richiekit.URLDownload
import java.net.URI
import java.net.URL
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class EntitlementsWorkerNetworkGateway(
    private val entitlementsWorkerUrl: URL,
    private val appdataNetworking: IAppdataNetworking,
) {

    fun entitlements(bearerToken: String, jwt: String?): Promise<Pair<EntitlementsWorkerResponse, String>, Exception> =
        entitlements(entitlementsRequest(bearerToken, jwt))

    private fun entitlementsRequest(bearerToken: String, jwt: String?): URLDownload {
        val url = if (jwt != null) {
            val jwtParam = "jwt=" + jwt
            // Any existing query parameters are kept. For example, a URL with query a=1 becomes
            // a=1&jwt=<token>, and a URL without a query gets just jwt=<token>.
            entitlementsWorkerUrl.toURI().let { uri ->
                URI(
                        uri.scheme,
                        uri.authority,
                        uri.path,
                        uri.query?.let { q -> "$q&$jwtParam" } ?: jwtParam,
                        uri.fragment).toURL()
            }
        } else entitlementsWorkerUrl

        return appdataNetworking.downloadToMemory(url).apply {
            setBearerToken(bearerToken)
            setConnectTimeout(15000)
            setReadTimeout(15000)
        }
    }

    private fun entitlements(download: URLDownload): Promise<Pair<EntitlementsWorkerResponse, String>, Exception> {
        val deferred = deferred<Pair<EntitlementsWorkerResponse, String>, Exception>()

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                // When there is no body, the promise is rejected with the listener's error,
                // whatever the status.
                download.responseAsUTF8String?.let { responseString ->
                    val httpStatus = download.httpStatusCode / 100
                    if (httpStatus != 2) {
                        deferred.reject(Exception(error))
                    } else {
                        EntitlementsWorkerResponse.response(responseString)?.let { response ->
                            deferred.resolve(response to responseString)
                        } ?: run { deferred.reject(Exception("could not parse response")) }
                    }
                } ?: run { deferred.reject(Exception(error)) }
            }
        })

        appdataNetworking.queueDownload(download, true)

        return deferred.promise
    }
}
