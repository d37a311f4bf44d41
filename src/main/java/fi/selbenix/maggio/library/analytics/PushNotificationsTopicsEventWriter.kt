/*
 * Builds push-notification analytics events from fixed event names and attribute keys, then writes
 * them through LibraryAnalytics. There is one function for the subscription status, one for the
 * master switch and one for a single topic switch. Topic lists are normalised into a sorted,
 * comma-separated string.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEvent

const val PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS = "Push notifications: subscription status"
const val PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED = "Push notifications: master switch changed"
const val PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED = "Push notifications: topic switch changed"

const val PUSH_NOTIFICATION_TOKEN = "PushNotificationToken"
const val PUSH_NOTIFICATION_SUBSCRIBED_TOPICS = "PushNotificationSubscribedTopics"
const val PUSH_NOTIFICATION_MASTER_STATE = "PushNotificationMasterState"
const val PUSH_NOTIFICATION_TOPIC_ID = "PushNotificationTopicID"
const val PUSH_NOTIFICATION_TOPIC_STATE = "PushNotificationTopicState"

/**
 * Records the token together with every subscribed topic in one event.
 */
fun sendNotificationsSubscriptionStatus(notificationToken: String, topics: Array<String>?) {
    val event = LibraryEvent.create(PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS)
        .withAttribute(PUSH_NOTIFICATION_TOKEN, notificationToken)
        .withAttribute(PUSH_NOTIFICATION_SUBSCRIBED_TOPICS, topicsToString(topics))
    LibraryAnalytics.write(event)
}

/**
 * Sorting makes the string independent of input order, and the caller's array is left untouched.
 * For example, sports and news give "news,sports". A null array gives an empty string, and limit
 * -1 means the string is never truncated.
 */
private fun topicsToString(topics: Array<String>?): String {
    return topics?.let { topicsArray: Array<String> ->
        var sortedTopics = topicsArray.copyOf()
        if (sortedTopics.size > 1) sortedTopics = sortedTopics.sortedArray()
        sortedTopics.joinToString(
            separator = ",",
            prefix = "",
            postfix = "",
            limit = -1,
            truncated = "..."
        )
    } ?: return ""

}

/**
 * Records only the new master switch state, not the topics.
 */
fun onMasterSwitchChange(enabled: Boolean) {
    val event = LibraryEvent.create(PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED)
        .withAttribute(PUSH_NOTIFICATION_MASTER_STATE, enabled)
    LibraryAnalytics.write(event)
}

/**
 * Identifies the topic by id and records its new selection state.
 */
fun onTopicDidChangeSelection(topicId: String, newState: Boolean) {
    val event = LibraryEvent.create(PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED)
        .withAttribute(PUSH_NOTIFICATION_TOPIC_ID, topicId)
        .withAttribute(PUSH_NOTIFICATION_TOPIC_STATE, newState)
    LibraryAnalytics.write(event)
}
