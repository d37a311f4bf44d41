/*
 * Gets a refreshed token for the user profile's current authorization by POSTing to the
 * distribution server's refreshtoken endpoint through the download queue. refresh builds the URL
 * from the identifier provider, sends the stored authorization as the header and queues the
 * request. Its listener decodes the body as UTF-8 JSON, reads "refreshed_token" and stores it on
 * the profile. completion gets true only after that token is stored; every failure path shown
 * passes false.
 */
package fi.selbenix.maggio.library.io

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.URLDownload
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

import java.net.URL
import java.nio.charset.Charset

import org.json.JSONException
import org.json.JSONObject

/**
 * Refreshes the token authorization of the user profile.
 */
class AuthorizationTokenRefresher
internal constructor(
    private val downloadQueue: IUrlDownloadQueue,
    private val userProfile: UserProfile,
    private val authorizationIdentifierProvider: () -> String
) {

    // completion is called at once with false if the URL cannot be built or no authorization is
    // stored; otherwise the download listener calls it.
    fun refresh(completion: (Boolean) -> Unit) {
        val url =
            try {
                URL(
                    DIST_BASE_URL + "auth/v1/refreshtoken" +
                        "?identifier=${authorizationIdentifierProvider.invoke()}"
                )
            } catch (e: Exception) {
                Log.error(e)
                completion(false)
                return
            }

        val urlDownload = downloadQueue.urlDownloadFactory.downloadToMemory(url).apply {
            setRequestMethod(URLDownload.RequestMethod.POST)
        }

        // With no stored authorization, the request is never queued.
        userProfile.authorization?.let {
            urlDownload.setRequestHeader("Authorization", it)
        } ?: run {
            Log.error("There is no authorization to be refreshed")
            completion(false)
            return
        }

        urlDownload.setListener(object : URLDownload.Listener() {
            override fun onCompletion(
                download: URLDownload,
                successful: Boolean,
                exception: Exception?
            ) {
                // Only 200 or 206 count as success; any other status, such as 304 or 401, reports
                // false.
                if (successful && (download.httpStatusCode == 200 || download.httpStatusCode == 206)) {
                    val downloadedBytes: ByteArray = download.downloadedBytes
                    val str = String(downloadedBytes, Charset.forName("UTF-8"))
                    val jsonResponse = getJSONResponse(str)
                    val authToken = getAuthToken(jsonResponse)
                    if (authToken != null) {
                        userProfile.setTokenAuthorization(authToken)
                        completion(true)
                    } else {
                        completion.invoke(false)
                    }
                } else {
                    completion.invoke(false)
                }
            }
        })

        downloadQueue.queueDownload(urlDownload)
    }

    // A null object or a missing "refreshed_token" key gives null, so the caller reports false.
    private fun getAuthToken(jsonResponse: JSONObject?): String? =
        jsonResponse?.let {
            try {
                jsonResponse.getString("refreshed_token")
            } catch (e: JSONException) {
                null
            }
        }

    // A body that is not valid JSON gives null instead of throwing.
    private fun getJSONResponse(str: String): JSONObject? =
        try {
            JSONObject(str)
        } catch (e: JSONException) {
            null
        }
}
