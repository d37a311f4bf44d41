/*
 * Dispatches a push data map to the issue downloader when every issue key is present. Failing
 * that, it goes to the alert presenter if any alert key is present, and otherwise a warning is
 * logged. A new handler is created for each message.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.richiekit.Log

class NotificationDataForwarder(val context: Context) : PushNotificationDataHandler {

    override fun handleNotification(data: Map<String, String>) {
        when {
            data.keys.containsAll(NotificationIssueDownloader.dataKeys.toSet())
            -> NotificationIssueDownloader(context).handleNotification(data)
            data.keys.any { NotificationAlertDescription.dataKeys.contains(it) }
            -> NotificationAlertPresenter(context).handleNotification(data)
            else -> Log.warn("Could not handle notification")
        }
    }
}
