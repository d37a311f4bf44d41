/*
 * Resolves download info for an issue through one shared gateway, choosing a credential route: the
 * JWT route when a JwtProvider was given, otherwise the authorization blob route. A missing JWT
 * falls back to the blob route. An ENTITLEMENTS_EXPIRED rejection triggers one retry that asks the
 * provider for a fresh credential. Results and errors reach the DownloadInfoCallback from
 * successUi and failUi, so they arrive on the UI thread, either as a response or as an error.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.maggio.library.entitlements.DistDownloadInfoNetworkGateway.Error
import fi.selbenix.richiekit.Log
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import java.net.URL

class DistDownloadInfoProvider(
    private val url: URL,
    private val appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val authorizationBlobProvider: AuthorizationBlobProvider,
    variants: Array<String>,
) {
    private val downloadInfoGateway: DistDownloadInfoNetworkGateway =
        DistDownloadInfoNetworkGateway(url, appdataNetworking, variants)

    fun downloadInfo(guid: String, callback: DownloadInfoCallback) {

        if (jwtProvider != null) {
            fetchDownloadInfoWithJwt(guid, callback, true)
        } else {
            fetchDownloadInfoWithAuthorizationBlob(guid, callback, true)
        }
    }

    // JWT
    private fun fetchDownloadInfoWithJwt(guid: String,completion: DownloadInfoCallback, canTryToUpdateJwt: Boolean) {
        // When no JWT comes back, the blob route starts with its own retry allowed, so
        // canTryToUpdateJwt is not carried across.
        jwtProvider?.provideValidJwt { jwt, exception ->
            if (jwt != null) {
                fetchDownloadInfoWithJwt(guid, jwt, completion, canTryToUpdateJwt)
            } else {
                Log.warn(exception)

                fetchDownloadInfoWithAuthorizationBlob(guid, completion, true)
            }
        }
    }

    private fun fetchDownloadInfoWithJwt(
        guid: String,
        jwt: String,
        completion: DownloadInfoCallback,
        canTryToUpdateJwt: Boolean,
    ) {
        downloadInfoGateway
            .downloadInfoWithJwt(guid, jwt).successUi { response ->
                completion.completion(response, null)
            }.failUi { error ->
                when (error) {
                    Error.ENTITLEMENTS_EXPIRED -> {
                        // Retries once: the flag is false on the second attempt, so a second 401
                        // is reported instead of looping. For example, a 401, then a new JWT, then
                        // a 401 again ends in completion(null, cause).
                        if (canTryToUpdateJwt) {
                            fetchDownloadInfoWithJwt(guid, completion,false)
                        } else {
                            completion.completion(null, error.exception)
                        }
                    }
                    // Other failures are passed straight to the callback without a retry.
                    Error.NETWORK,
                    Error.ENTITLEMENTS_INVALID,
                    Error.UNKNOWN ->
                        completion.completion(null, error.exception)
                }
            }
    }

    // BLOB
    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        completion: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean,
    ) {
        // A null blob ends the request with the provider's exception, with no further fallback.
        authorizationBlobProvider.authorizationBlob { blob, exception ->
            if (blob != null) {
                fetchDownloadInfoWithAuthorizationBlob(guid, blob, completion, canTryToUpdateAuthorizationBlob)
            } else {
                Log.warn(exception)
                completion.completion(null, exception)
            }
        }
    }

    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        blob: String,
        completion: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean,
    ) {
        downloadInfoGateway
            .downloadInfoWithAuthorizationBlob(guid, blob).successUi { response ->
                completion.completion(response, null)
            }.failUi { error ->
                when (error) {
                    Error.ENTITLEMENTS_EXPIRED -> {
                        // This is the same single retry as the JWT route: a fresh blob is
                        // requested, and a second ENTITLEMENTS_EXPIRED is passed to the callback.
                        if (canTryToUpdateAuthorizationBlob) {
                            fetchDownloadInfoWithAuthorizationBlob(guid, completion, false)
                        } else {
                            completion.completion(null, error.exception)
                        }
                    }
                    Error.NETWORK,
                    Error.ENTITLEMENTS_INVALID,
                    Error.UNKNOWN ->
                        completion.completion(null, error.exception)
                }
            }
    }
}
