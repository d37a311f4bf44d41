/*
 * Receives FCM callbacks and forwards them to the shared NotificationsManager. onNewToken stores
 * the new token, queues the previous one for deregistration and then triggers a registration
 * update. Incoming messages go straight to processMessage.
 */
package fi.selbenix.maggio.library.notifications

import android.preference.PreferenceManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class RichiePushFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Read when the service is created, so NotificationsManagerHolder.configure must already have
     * run.
     */
    private val notificationsManager: NotificationsManager = NotificationsManagerHolder.notificationsManager

    override fun onNewToken(token: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val oldToken = preferences.getString(TOKEN_KEY, null)
        preferences.edit().putString(TOKEN_KEY, token).apply()
        // Keep the replaced token so that it gets deregistered on the next update
        if (oldToken != token) {
            // On the first token oldToken is null, and putString with null removes the key, so
            // nothing gets queued.
            preferences.edit().putString(PENDING_FOR_DEREGISTER_TOKEN_KEY, oldToken).apply()
        }
        notificationsManager.updateRegistration()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        notificationsManager.processMessage(remoteMessage)
    }

    companion object {
        /**
         * These keys are shared with NotificationsManager and PushNotificationRegisterer through
         * the default preferences.
         */
        const val TOKEN_KEY: String = "push_instance_token"
        const val PENDING_FOR_DEREGISTER_TOKEN_KEY: String = "pending_token"
    }
}
