/*
 * Turns an alert push payload into a system notification. The payload is parsed through
 * NotificationAlertDescription.create, and an invalid one is dropped silently. The notification is
 * built on the default channel, and tapping it launches LaunchActivity in a fresh task. That
 * launch carries the publisher item id as the "publisher_item_id" extra, which
 * ActivityIntentNotificationProcessor reads. The notification is posted under
 * getNotificationIdentifier, so a later alert with the same id replaces the earlier one.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.ui.LaunchActivity

internal class NotificationAlertPresenter(val context: Context) : PushNotificationDataHandler {

    companion object {
        /**
         * Intent extra key, spelled with an underscore, unlike the hyphenated push data key.
         */
        const val KEY_PUBLISHER_ITEM_ID = "publisher_item_id"
    }

    override fun handleNotification(data: Map<String, String>) {
        val notificationAlertDescription = NotificationAlertDescription.create(data) ?: return
        val builder = NotificationCompat.Builder(
                context,
                getDefaultNotificationChannelId(context)
        )

        builder.apply {
            setSmallIcon(R.drawable.issue_download_notification_small_icon)
            setContentTitle(notificationAlertDescription.title)
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            if (notificationAlertDescription.body != null) {
                setContentText(notificationAlertDescription.body)
                // When only a body is present, the title stays null and the expanded view shows
                // the full body text.
                setStyle(NotificationCompat.BigTextStyle().bigText(notificationAlertDescription.body))
            }
            setVisibility(Notification.VISIBILITY_PUBLIC)
            setCategory(Notification.CATEGORY_RECOMMENDATION)
            setAutoCancel(true)
        }

        val intent = Intent(context, LaunchActivity::class.java)
        intent.apply {
            // Used together, these flags clear any existing task, so LaunchActivity starts as its
            // root.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            if (notificationAlertDescription.publisherItemId != null) {
                putExtra(KEY_PUBLISHER_ITEM_ID, notificationAlertDescription.publisherItemId)
            }
        }
        // Each notification gets its own request code, truncated from the current millis, so an
        // earlier PendingIntent with other extras is not matched and reused.
        val requestId = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(context, requestId, intent, PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationIdentifier = notificationAlertDescription.getNotificationIdentifier()
        notificationManager.notify(notificationIdentifier, builder.build())
    }
}
