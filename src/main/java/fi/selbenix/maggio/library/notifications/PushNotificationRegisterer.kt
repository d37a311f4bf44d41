/*
 * Keeps the server registration of the FCM token and its topic list in step with the user's
 * settings. The init block seeds currentToken from preferences and currentActiveTopics from the
 * same topic filter that updateRegistrationIfNeeded uses, so changes are measured against the
 * startup state. Each update reports subscription status to analytics and registers when the
 * token, topics, OS level or app version changed. It also deregisters any token the messaging
 * service marked as pending.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager

import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.sendNotificationsSubscriptionStatus
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.richiekit.Log

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PushNotificationRegisterer(private val context: Context, private val application: Application) {
    /**
     * The initial analytics status is sent at most once per registerer instance.
     */
    private var initialStatusSentToAnalytics: Boolean = false

    private val preferences: SharedPreferences
    private val pushNotificationConfigProvider: IPushNotificationConfigProvider = PushNotificationConfigProviderHolder.pushNotificationConfigProvider

    /**
     * This is the token last reported, and it is compared with the stored token on each update.
     */
    private var currentToken: String? = null
    /**
     * It stays empty when there is no config or no user profile.
     */
    private var currentActiveTopics: List<String>

    init {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        currentToken = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
        currentActiveTopics = emptyList()

        val config: PushNotificationsConfiguration? = pushNotificationConfigProvider.pushNotificationConfig
        config?.let { nonNullConfig: PushNotificationsConfiguration ->
            val userProfile = UserProfile.newInstance(this.context)
            userProfile?.let { userProfileNonNull: UserProfile ->
                val pushNotificationSettings: PushNotificationSettings = PushNotificationSettings(userProfileNonNull, nonNullConfig)
                val areUserVisiblePushNotificationsEnabled = pushNotificationSettings.areUserVisiblePushNotificationsEnabled

                // A topic is kept when its id is enabled and it is not a named topic while
                // user-visible notifications are off. For example, with those notifications off,
                // an enabled topic with a name is dropped, but an enabled topic with a null name
                // is kept.
                currentActiveTopics = nonNullConfig.topics
                    .mapNotNull {
                        val isTopicDisabledForAllDevices = (it.name != null && !areUserVisiblePushNotificationsEnabled)
                        if (pushNotificationSettings.isTopicEnabled(it.id) && !isTopicDisabledForAllDevices) {
                            it.id
                        } else {
                            null
                        }
                    }
            }
        }
    }

    fun updateRegistrationIfNeeded() {
        // This runs before the config and profile checks, so the initial status goes out even
        // without a config.
        sendInitialStatusIfNotSent()

        val pushToken = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
        val tokenToDeregister = preferences.getString(RichiePushFirebaseMessagingService.PENDING_FOR_DEREGISTER_TOKEN_KEY, null)

        // Returning here leaves the pending deregistration token stored, so a later call can still
        // send it.
        val config = pushNotificationConfigProvider.pushNotificationConfig ?: return
        val userProfile = UserProfile.newInstance(context) ?: return
        val pushNotificationSettings = PushNotificationSettings(userProfile, config)
        val appId = config.appId
        val uaInstance = AdsPrivateApi.getUserAgentInstance()
        val userAgent = uaInstance.getUserAgent(application)
        val topics = config.topics
        val buildVersion = Librarian.getBuildVersion(context)
        val handler = NotificationRequestHandler
        val areUserVisiblePushNotificationsEnabled = pushNotificationSettings.areUserVisiblePushNotificationsEnabled
        // Same filter as in init. If the two differed, the first call would always see a topic
        // change.
        var newTopics: List<String> = topics
            .mapNotNull {
                val isTopicDisabledForAllDevices = (it.name != null && !areUserVisiblePushNotificationsEnabled)
                if (pushNotificationSettings.isTopicEnabled(it.id) && !isTopicDisabledForAllDevices) {
                    it.id
                } else {
                    null
                }
            }

        // When the stored token is null but currentToken is set, the tokens differ, but the check
        // below skips the report.
        val pushTokenChanged: Boolean = currentToken != pushToken
        val topicsChanged = currentActiveTopics != newTopics
        val updateNeeded: Boolean = pushTokenChanged || topicsChanged
        if (pushToken != null && updateNeeded) {
            sendNotificationsSubscriptionStatus(pushToken, newTopics.toTypedArray())
            // The in-memory state changes only when a report is sent, so a missing token keeps the
            // comparison pending.
            currentToken = pushToken
            currentActiveTopics = newTopics
        }

        // The defaults 0 and null never match real values, so the first call with a token on a
        // fresh install always registers.
        val lastStoredOSVersion = preferences.getInt("os_version", 0)
        val lastStoredAppVersion = preferences.getString("app_version", null)
        val currentAppVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val currentOSVersion: Int = Build.VERSION.SDK_INT
        val shouldRegisterBecauseOSChanged = (currentOSVersion != lastStoredOSVersion)
        val shouldRegisterBecauseAppVersionChanged = (currentAppVersion != lastStoredAppVersion)
        // Registration needs a stored token. Without one the versions are not saved, so it runs
        // once the token arrives.
        if (pushToken != null && (updateNeeded || shouldRegisterBecauseOSChanged || shouldRegisterBecauseAppVersionChanged)) {
            // The versions are saved right after registerToken, even if it returned early on a
            // JSON error.
            registerToken(pushToken, appId, userAgent, newTopics, buildVersion, handler)
            val preferenceEditor = preferences.edit()
            preferenceEditor.putInt("os_version", currentOSVersion)
            preferenceEditor.putString("app_version", currentAppVersion)
            preferenceEditor.apply()
        }

        // This runs even when no current token is stored. The pending key is cleared as soon as
        // the request has been handed over.
        tokenToDeregister?.let {
            deregisterToken(tokenToDeregister, appId, userAgent, buildVersion, handler)
            preferences.edit().remove(RichiePushFirebaseMessagingService.PENDING_FOR_DEREGISTER_TOKEN_KEY).apply()
        }
    }

    @Throws(IOException::class)
    private fun sendInitialStatusIfNotSent() {
        if (!initialStatusSentToAnalytics) {
            // The initial status is sent only if a token was stored at construction. The flag is
            // set either way, so it is never retried.
            currentToken?.let { token ->
                sendNotificationsSubscriptionStatus(token, currentActiveTopics.toTypedArray())
            }
            initialStatusSentToAnalytics = true
        }
    }

    private fun registerToken(
        token: String,
        appId: String?,
        userAgent: String?,
        topics: List<String>,
        version: String,
        handler: NotificationRequestHandler,
    ) {
        val topicsJson = JSONArray(topics)

        // If the user agent is null, its field is left out. With org.json, a null appId removes
        // app_id.
        val requestData = JSONObject()
        try {
            requestData.put("app_id", appId)
            requestData.put("firebase_registration_id", token)
            userAgent?.let {
                requestData.put("user_agent", userAgent)
            }
            requestData.put("topics", topicsJson)
            requestData.put("version", version)
        } catch (e: JSONException) {
            Log.error(e)
            return
        }
        Log.info("Registering push notification topics '$topics' for token '$token'")
        handler.registerToken(requestData)
    }

    private fun deregisterToken(
        token: String,
        appId: String?,
        userAgent: String?,
        version: String,
        handler: NotificationRequestHandler,
    ) {
        // Same fields as registration, but with an empty topics array.
        val topics = JSONArray()
        val request = JSONObject()
        try {
            request.put("app_id", appId)
            request.put("firebase_registration_id", token)
            userAgent?.let {
                request.put("user_agent", userAgent)
            }
            request.put("topics", topics)
            request.put("version", version)
        } catch (e: JSONException) {
            Log.error(e)
            return
        }
        Log.info("Deregistering push notification topics for token '$token'")
        handler.deregisterToken(request)
    }
}
