/*
 * Logs screen changes with a reason and tells weakly held listeners that the user moved to a new
 * screen. addListener ignores a listener that is already registered, compared by identity, and
 * collected references are skipped during notification.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.richiekit.Log
import java.lang.ref.WeakReference

class ScreenTracker {
    interface ScreenTrackerListener {
        fun onUserNavigatedToNewScreen()
    }

    private val listeners = mutableListOf<WeakReference<ScreenTrackerListener>>()

    fun currentScreenChanged(reason: String) {
        Log.debug("Current screen changed: $reason")
        notifyListeners()
    }

    fun addListener(listener: ScreenTrackerListener) {
        if (listeners.any { it.get() === listener }) return

        listeners.add(WeakReference(listener))
    }

    private fun notifyListeners() {
        // This loop iterates the live list, so a listener must not register another listener from
        // inside its callback.
        listeners.forEach {
            val listener = it.get() ?: return@forEach
            listener.onUserNavigatedToNewScreen()
        }
    }
}
