/*
 * Sends push-token registration, deregistration and acknowledgement bodies as JSON POST requests
 * to URLs from the push notification configuration. Each public call wraps its body in a Request
 * and goes through sendRequest. When a config exists, the URL for that type is chosen, and an
 * in-memory download is built and queued on the main thread. Without a config, the request is
 * added to a list that sendDeferredRequests replays later. configure must be called with a
 * download queue before any queued request runs.
 */
package fi.selbenix.maggio.library.notifications

import android.os.Handler
import android.os.Looper

import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration
import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.URLDownload
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

import java.nio.charset.Charset

import org.json.JSONObject

/**
 * Top-level key names for callers that build the JSON request bodies.
 */
const val APP_ID_KEY = "app_id"
const val IDENTIFIER_KEY = "task_id"
const val REGISTRATION_ID_KEY = "firebase_registration_id"
const val TOPICS_KEY = "topics"
const val USER_AGENT_KEY = "user_agent"
const val VERSION_KEY = "version"

object NotificationRequestHandler {
    /**
     * Requests waiting for a config, held only in memory, so they are lost if the process ends.
     */
    private val deferredRequests = ArrayList<Request>()
    private val pushNotificationConfigProvider = PushNotificationConfigProviderHolder.pushNotificationConfigProvider
    /**
     * Read inside the posted runnable, so configure must have run by then or access throws.
     */
    private lateinit var downloadQueue: IUrlDownloadQueue

    fun configure(downloadQueue: IUrlDownloadQueue) {
        this.downloadQueue = downloadQueue
    }

    fun registerToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.REGISTER, body))
    }

    fun deregisterToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.DEREGISTER, body))
    }

    fun acknowledge(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.ACKNOWLEDGE, body))
    }

    private fun sendRequest(request: Request) {
        val urlStr = getRequestUrl(request.requestType)
        if (urlStr != null) {
            queueDownload(request, urlStr)
        } else {
            // The push notification config isn't available yet.
            deferRequestUntilUserProfileUpdate(request)
        }
    }

    private fun getRequestUrl(requestType: RequestType): String? {
        // A missing config returns null, which sendRequest takes as the signal to defer.
        val config = pushNotificationConfigProvider.pushNotificationConfig ?: return null

        // REGISTER and DEREGISTER both post to registrationUrl, and ACKNOWLEDGE posts to
        // acknowledgementUrl.
        return when (requestType) {
            RequestType.REGISTER -> config.registrationUrl
            RequestType.DEREGISTER -> config.registrationUrl
            RequestType.ACKNOWLEDGE -> config.acknowledgementUrl
        }
    }

    private fun queueDownload(request: Request, urlStr: String) {
        Log.debug("Queueing request: $request")

        // Posting to the main looper makes the download get built and queued on the main thread,
        // whatever thread the caller is on.
        val mainLooperHandler = Handler(Looper.getMainLooper())
        mainLooperHandler.post(object : Runnable {
            override fun run() {
                // The download is created and queued on the main thread.
                val url = URLDownload.getUrlFromString(urlStr)
                // A URL that can't be parsed drops the request; it is neither deferred nor
                // retried.
                if (url == null) {
                    Log.warn("Invalid URL.")
                    return
                }
                val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
                download.setRequestMethod(URLDownload.RequestMethod.POST)
                download.setContentType("application/json")
                // The body is sent as the JSON object's text, encoded in UTF-8.
                download.setBytesToUpload(request.body.toString().toByteArray(Charset.forName("UTF-8")))
                download.setListener(object : URLDownload.Listener() {
                    override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                        val httpStatusCode = download.httpStatusCode

                        // Only a successful download with status 200, 201 or 206 counts as sent;
                        // any other status, such as 204, is logged as failed, and in both cases
                        // nothing is retried.
                        if (success && (httpStatusCode == 200 || httpStatusCode == 201 || httpStatusCode == 206)) {
                            Log.debug("Request sent successfully: $request")
                        } else {
                            Log.debug("Sending request failed: $request")
                        }
                    }
                })

                downloadQueue.queueDownload(download)
            }
        })
    }

    /**
     * Defers a request until the [PushNotificationsConfiguration] is available.
     */
    private fun deferRequestUntilUserProfileUpdate(request: Request) {
        Log.debug("Deferring request: $request")
        // Duplicates are kept, and each copy is sent again on replay.
        deferredRequests.add(request)
    }

    /**
     * The list is copied and cleared before resending because sendRequest may defer a request
     * again by appending to that same list; a request that still has no config ends up back in it.
     */
    fun sendDeferredRequests() {
        Log.debug("")
        if (deferredRequests.size > 0) {
            Log.debug("Sending deferred requests.")
            val requests = ArrayList(deferredRequests)
            deferredRequests.clear()
            for (request in requests) {
                sendRequest(request)
            }
        }
    }

    /**
     * As a data class it gets a toString with the type and body, which the log lines print.
     */
    private data class Request(val requestType: RequestType, val body: JSONObject)
}
