package fi.selbenix.maggio.library.notifications

/**
 * Acts on the data part of a push message.
 */
interface PushNotificationDataHandler {
    fun handleNotification(data: Map<String, String>)
}
