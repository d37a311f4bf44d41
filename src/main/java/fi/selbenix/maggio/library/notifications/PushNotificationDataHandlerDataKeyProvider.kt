package fi.selbenix.maggio.library.notifications

/**
 * The push data keys that a handler reads.
 */
interface PushNotificationDataHandlerDataKeyProvider {
    val dataKeys: Array<String>
}
