/*
 * Hit-tests a touch against a view by comparing the event's raw screen coordinates with the view's
 * getLocationOnScreen origin and size.
 */
@file:JvmName("PushNotificationSettingsFragmentKt")

package fi.selbenix.maggio.library.notifications.settingsui

import android.view.MotionEvent
import android.view.View

internal fun View.containsEvent(event: MotionEvent): Boolean {
    return isViewContains(this, event.rawX.toInt(), event.rawY.toInt())
}

private fun isViewContains(view: View, rx: Int, ry: Int): Boolean {
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    val x = location[0]
    val y = location[1]
    val w = view.width
    val h = view.height

    // Edges count as inside. Example: a view at x=100 with width 50 accepts raw x from 100 to 150.
    return rx >= x && rx <= x + w && ry >= y && ry <= y + h
}
