/*
 * Notification channel helpers, exposed to Java as NotificationUtils: one creates a low-importance
 * channel on Android 8.0 and higher, the other reads the default channel id from resources.
 */
@file:JvmName("NotificationUtils")

package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import fi.selbenix.maggio.library.R

/**
 * Creates the notification channel. It is necessary in Android 8.0 (Oreo) and higher.
 */
fun configureNotificationChannel(context: Context, channelId: String, name: String) {
    // Versions before 8.0 have no channels, so nothing is done.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return
    }

    // IMPORTANCE_LOW shows notifications without making a sound.
    val importance = NotificationManager.IMPORTANCE_LOW
    val notificationChannel = NotificationChannel(channelId, name, importance)

    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Calling this again with an existing id does not add a second channel; Android keeps one
    // channel per id.
    manager.createNotificationChannel(notificationChannel)
}

fun getDefaultNotificationChannelId(context: Context): String {
    val channelId = context.getString(R.string.default_notification_channel_id)
    checkNotNull(channelId) { "channel id resource not found" }
    return channelId
}
