/*
 * Supplies the push config from a UserProfile. It also gives the data keys that
 * NotificationsManager copies out of a Bundle, and a NotificationDataForwarder as the data
 * handler.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration

import java.util.Arrays

class PushNotificationConfigProvider(val userProfile: UserProfile) : IPushNotificationConfigProvider {
    override val pushNotificationConfig: PushNotificationsConfiguration?
        get() = userProfile.pushNotificationsConfiguration

    override val pushNotificationDataKeys: Array<String>
        get() {
            val notificationIssueDownloaderDataKeys = NotificationIssueDownloader.dataKeys
            val notificationAlertDescriptionDataKeys = NotificationAlertDescription.dataKeys
            // Concatenates the two key arrays with the downloader keys first. With 3 downloader
            // keys and 2 alert keys, the result has 5 entries, and the alert keys sit at indices 3
            // and 4. A new array is built on each read.
            val dataKeys = Arrays.copyOf(notificationIssueDownloaderDataKeys, notificationIssueDownloaderDataKeys.size + notificationAlertDescriptionDataKeys.size)
            System.arraycopy(notificationAlertDescriptionDataKeys, 0, dataKeys, notificationIssueDownloaderDataKeys.size, notificationAlertDescriptionDataKeys.size)
            return dataKeys
        }

    override fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler {
        return NotificationDataForwarder(context)
    }
}
