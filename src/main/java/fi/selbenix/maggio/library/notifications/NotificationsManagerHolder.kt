/*
 * Holds one shared NotificationsManager. configure must run first, or reading notificationsManager
 * throws the lateinit error.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context

object NotificationsManagerHolder {
    lateinit var notificationsManager: NotificationsManager
        private set

    fun configure(context: Context, application: Application) {
        notificationsManager = NotificationsManager({ context }, application)
    }
}
