/*
 * Process-wide record of what kind of push payload was last passed to receivedData. It uses the
 * same key tests as NotificationDataForwarder, and clear resets it to null.
 */
package fi.selbenix.maggio.library.notifications

object LatestNotificationTypeHolder {

    var notificationType: NotificationType? = null
        private set

    fun receivedData(data: Map<String, String>) {
        notificationType = when {
            // An issue needs every issue key, while an alert needs just one alert key, so a
            // payload matching both counts as an issue.
            data.keys.containsAll(NotificationIssueDownloader.dataKeys.toSet())
            -> NotificationType.ISSUE
            data.keys.any { NotificationAlertDescription.dataKeys.contains(it) }
            -> NotificationType.ALERT
            else
            -> NotificationType.UNKNOWN
        }
    }

    fun clear() {
        notificationType = null
    }

}
