/*
 * Decides whether each push topic is on by checking the user's stored override first and falling
 * back to the topic's autoEnable default from the configuration. Writes store an override in
 * UserProfile, and the master user-visible switch is read from and written to the profile
 * directly.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.config.PushNotificationTopic
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration

class PushNotificationSettings(
        private val userProfile: UserProfile,
        private val pushNotificationConfig: PushNotificationsConfiguration) {

    var areUserVisiblePushNotificationsEnabled: Boolean
        get() = userProfile.areUserVisiblePushNotificationsEnabled()
        set(areUserVisiblePushNotificationsEnabled) {
            userProfile.setAreUserVisiblePushNotificationsEnabled(areUserVisiblePushNotificationsEnabled)
        }

    fun isTopicEnabled(id: String): Boolean {
        // Ids not in the configuration's topic list always read as disabled, even if an override
        // is stored for them.
        val topic = topicWithIdentifier(id) ?: return false
        val topicEnableOverrides = userProfile.pushTopicEnableOverrides()
        if (topicEnableOverrides != null) {
            val topicEnableOverride = topicEnableOverrides[topic.id]
            if (topicEnableOverride != null) {
                return topicEnableOverride
            }
        }
        // Example: a topic with auto_enable true and no override reads true; after
        // setTopicEnabled(id, false) it reads false.
        return topic.autoEnable
    }

    fun setTopicEnabled(id: String, enabled: Boolean) {
        // Copies the stored overrides, or starts an empty map when none exist, so earlier entries
        // are carried into the map passed to setPushTopicEnableOverrides. Example: {a=true} plus
        // setTopicEnabled("b", false) stores {a=true, b=false}. The id is not checked against the
        // configuration.
        val newOverrides = userProfile.pushTopicEnableOverrides()?.toMutableMap() ?: mutableMapOf()
        newOverrides[id] = enabled
        userProfile.setPushTopicEnableOverrides(newOverrides)
    }

    private fun topicWithIdentifier(topicId: String): PushNotificationTopic? {
        for (topic in pushNotificationConfig.topics) {
            if (topic.id == topicId) {
                return topic
            }
        }
        return null
    }
}
