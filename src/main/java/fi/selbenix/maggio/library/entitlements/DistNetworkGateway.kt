/*
 * Builds a single request to the issues authorization URL and returns a promise that both resolves
 * and rejects with a Result. The request carries either the bearer JWT or the profile's
 * Authorization header, plus an optional token header. With a Google Play receipt it is a form
 * POST; without one it is a GET. The download listener settles the promise. Responses in the 2xx
 * range are parsed on backgroundExecutor and then settled through mainThreadExecutor, and every
 * other outcome rejects with an Error. On success callers read response and responseString, on
 * failure they read error, and in both cases they see whether credentials were sent.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.richiekit.URLDownload
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.Executor

private const val MAGGIO_TOKEN_HEADER = "X-MAGGIO-TOKEN"

internal class DistNetworkGateway(private val userProfile: UserProfile, private val issuesAuthorizationUrl: URL, private val appdataNetworking: IAppdataNetworking, private val jwtProvider: JwtProvider?, internal val mainThreadExecutor: Executor, internal val backgroundExecutor: Executor) {

    /**
     * Each constant is a single shared instance, so exception(e) overwrites the value stored on
     * that constant and returns the same constant. Reading exception before any such call throws,
     * because it is lateinit.
     */
    enum class Error {
        NETWORK,
        ENTITLEMENTS_EXPIRED,
        ENTITLEMENTS_INVALID,
        UNKNOWN;

        lateinit var exception: Exception
        fun exception(e: Exception): Error {
            this.exception = e
            return this
        }

    }

    /**
     * Results exist only through the two from factories, so each one holds either a parsed
     * response with its raw text or an error. Reading the side that is absent throws
     * IllegalStateException.
     */
    class Result private constructor(
            private val _response: DistAuthorizationResponse? = null,
            private val _responseString: String? = null,
            private val _error: Error? = null,
            val didTryAuthentication: Boolean) {

        companion object {
            fun from(response: DistAuthorizationResponse, responseString: String, didTryAuthentication: Boolean): Result {
                return Result(response, responseString, null, didTryAuthentication)
            }

            fun from(error: Error, didTryAuthentication: Boolean): Result {
                return Result(null, null, error, didTryAuthentication)
            }
        }

        val response: DistAuthorizationResponse
            get() = _response ?: throw IllegalStateException()

        val responseString: String
            get() = _responseString ?: throw IllegalStateException()

        val error: Error
            get() = _error ?: throw IllegalStateException()

    }

    /**
     * With the default null receipt the request is a GET. Any non-null receipt, even an empty one,
     * makes it a POST.
     */
    fun entitlements(googlePlayReceipt: String? = null): Promise<Result, Result> {
        val download = appdataNetworking.downloadToMemory(issuesAuthorizationUrl)

        download.setRequestHeader("Accept-Encoding", "gzip; identity")

        // Set only when a credential header is attached. The listener captures it, and it is
        // copied into every Result.
        var didTryAuthentication = false

        //bearer
        val jwt = jwtProvider?.getJwt()
        val authorization = userProfile.authorization
        // A non-blank JWT takes precedence. For example, if the JWT is "" and an authorization
        // value is present, the Authorization header is sent instead.
        if (!jwt.isNullOrBlank()) {
            download.setBearerToken(jwt!!)
            didTryAuthentication = true
        } else if (!authorization.isNullOrBlank()) {
            download.setRequestHeader("Authorization", authorization!!)
            didTryAuthentication = true
        }

        //maggio token
        val maggioToken = userProfile.maggioToken
        if (!maggioToken.isNullOrBlank())
            download.setRequestHeader(MAGGIO_TOKEN_HEADER, maggioToken)

        if (googlePlayReceipt != null) {
            val postString = "googleplayreceipt=$googlePlayReceipt"
            download.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
            download.setBytesToUpload(postString.toByteArray(Charset.forName("UTF-8")))
            download.setRequestMethod(URLDownload.RequestMethod.POST)
        } else {
            download.setRequestMethod(URLDownload.RequestMethod.GET)
        }

        val deferred = deferred<Result, Result>()

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, successful: Boolean, e: Exception?) {
                // A missing body rejects as NETWORK whatever the status code. The completion
                // exception may be null, and it is wrapped as the cause either way.
                val responseString = download.responseAsUTF8String
                if (responseString == null) {
                    deferred.reject(Result.from(Error.NETWORK.exception(Exception(e)), didTryAuthentication))
                    return
                }

                // Integer division maps 200 to 299 onto 2, so every 2xx status takes the parsing
                // path.
                if (download.httpStatusCode / 100 == 2) {
                    // Parsing runs off the calling thread, and the deferred is settled only on
                    // mainThreadExecutor, so success or parse failure reaches callers there.
                    backgroundExecutor.execute(object : Runnable {
                        override fun run() {
                            val response = DistAuthorizationResponseParser.parseResponse(responseString)

                            mainThreadExecutor.execute(object : Runnable {
                                override fun run() {
                                    if (response != null) {
                                        deferred.resolve(Result.from(response, responseString, didTryAuthentication))
                                    } else {
                                        val exception = Exception("could not parse response")
                                        deferred.reject(Result.from(Error.UNKNOWN.exception(exception), didTryAuthentication))
                                    }
                                }
                            })
                        }
                    })
                } else if (download.httpStatusCode == 401) {
                    // The choice depends on whether getJwt returned a non-null value, not on which
                    // header was actually sent.
                    if (jwt != null){
                        deferred.reject(Result.from(Error.ENTITLEMENTS_EXPIRED.exception(Exception(e)), didTryAuthentication))
                    }else{
                        deferred.reject(Result.from(Error.ENTITLEMENTS_INVALID.exception(Exception(e)), didTryAuthentication))
                    }

                } else {
                    // Any status other than 2xx or 401 with a body, for example 500, is reported
                    // as NETWORK.
                    deferred.reject(Result.from(Error.NETWORK.exception(Exception(e)), didTryAuthentication))
                }
            }
        })
        appdataNetworking.queueDownload(download, true)

        return deferred.promise
    }
}
