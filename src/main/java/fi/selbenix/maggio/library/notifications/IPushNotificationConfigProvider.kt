package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration

/**
 * The push configuration in use, the data keys that launch extras are scanned for, and the
 * handler of a message's data.
 */
interface IPushNotificationConfigProvider {
    val pushNotificationConfig: PushNotificationsConfiguration?
    val pushNotificationDataKeys: Array<String>
    fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler
}
