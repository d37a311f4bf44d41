/*
 * Routes incoming push messages and registration updates. processMessage with a RemoteMessage
 * records its data in LatestNotificationTypeHolder at once. It then runs the remaining work
 * through AppStateExecutor: it shows a toast for a notification payload and passes the data map to
 * processData. The Bundle overload builds the same kind of map from the bundle and sends it down
 * the same path. processData acknowledges the task using the stored token, then hands the map to a
 * handler from the config provider. updateRegistration defers to PushNotificationRegisterer
 * through the same executor.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.util.ArrayMap
import android.widget.Toast

import com.google.firebase.messaging.RemoteMessage

import fi.selbenix.maggio.library.AppStateExecutor
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.richiekit.Log

import org.json.JSONException
import org.json.JSONObject

class NotificationsManager(
    private val contextProvider: () -> Context,
    application: Application,
) {
    /**
     * Preferences are read again on each message, so a token the messaging service saves after
     * construction is still picked up.
     */
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextProvider())
    /**
     * Taken from the holder at construction, so PushNotificationConfigProviderHolder must be set
     * before this manager is built.
     */
    private val pushNotificationConfigProvider: IPushNotificationConfigProvider = PushNotificationConfigProviderHolder.pushNotificationConfigProvider

    /**
     * Built eagerly, so the registerer's init reads the token and config when this manager is
     * created.
     */
    private val registerer: PushNotificationRegisterer = PushNotificationRegisterer(contextProvider(), application)

    private val appStateExecutor: AppStateExecutor = AppStateExecutor()

    fun updateRegistration() {
        appStateExecutor.execute {
            registerer.updateRegistrationIfNeeded()
        }
    }

    fun processMessage(bundle: Bundle?) {
        // A null bundle does nothing at all: there is no warning, acknowledgement or handling.
        appStateExecutor.execute {
            bundle?.let {
                // Only task_id and the configured data keys are copied, and every other bundle
                // extra is dropped.
                val pushNotificationData: ArrayMap<String, String> = ArrayMap<String, String>().apply {
                    put("task_id", it.getString("task_id"))
                    val dataKeys = pushNotificationConfigProvider.pushNotificationDataKeys
                    for (key in dataKeys) {
                        put(key, it.getString(key))
                    }
                }
                processData(pushNotificationData)
            }
        }
    }

    fun processMessage(message: RemoteMessage) {
        // Called outside the executor, so the data is recorded even before the deferred processing
        // runs.
        LatestNotificationTypeHolder.receivedData(message.data)
        appStateExecutor.execute {
            Log.info("Received push notification: " + message)

            processNotification(message.notification)
            processData(message.data)
        }
    }

    private fun processNotification(notification: RemoteMessage.Notification?) {
        // A toast appears only when the message has a notification part and a push config exists.
        val config = pushNotificationConfigProvider.pushNotificationConfig
        if (notification != null && config != null) {
            showNotificationToast(notification)
        }
    }

    private fun processData(data: Map<String, String>?) {
        // A null map is logged and dropped. A missing config returns silently, which skips both
        // acknowledgement and handling.
        data ?: run {
            Log.warn("Wrong data in FCM message")
            return
        }
        val config = pushNotificationConfigProvider.pushNotificationConfig ?: return

        val handler = NotificationRequestHandler
        val appId = config.appId
        val pushToken = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
        val taskId = data["task_id"]
        // The acknowledgement needs both a stored token and a task_id. If either is absent, only
        // warnings are logged.
        if (pushToken != null && taskId != null) {
            acknowledgeNotification(handler, appId, pushToken, taskId)
        } else {
            if (pushToken == null) {
                Log.warn("No token stored available.")
            }
            if (taskId == null) {
                Log.warn("Notification id is missing from  message")
            }
        }
        // This still runs when the acknowledgement was skipped, so the data is handled whether or
        // not it was acknowledged.
        handleNotification(data)
    }

    private fun showNotificationToast(notification: RemoteMessage.Notification) {
        // Toasts need a thread with a Looper. Posting to the main looper works whatever thread the
        // executor uses.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(contextProvider(), notification.body, Toast.LENGTH_LONG).show()
        }
    }

    private fun handleNotification(data: Map<String, String>) {
        // A fresh handler is created for every notification with the current context.
        pushNotificationConfigProvider.createPushNotificationDataHandler(contextProvider()).handleNotification(data)
    }

    private fun acknowledgeNotification(handler: NotificationRequestHandler, appId: String?, pushToken: String, taskId: String) {
        val requestData = JSONObject()
        // If JSON building fails, the error is logged and no acknowledgement is sent. With
        // org.json, a null appId removes the app_id key.
        try {
            requestData.put("app_id", appId)
            requestData.put("firebase_registration_id", pushToken)
            requestData.put("task_id", taskId)
        } catch (e: JSONException) {
            Log.error(e)
            return
        }
        handler.acknowledge(requestData)
    }
}
