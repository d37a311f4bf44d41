/*
 * Tracks whether a remote data update is running and broadcasts its start and finish to registered
 * listeners. Listeners are held by weak reference, so registering does not keep them alive.
 * isUpdating lets a listener that registers mid-update read the current state.
 */
package fi.selbenix.maggio.library.ui

import java.lang.ref.WeakReference

class RemoteDataUpdateCoordinator {
    interface RemoteDataUpdateCoordinatorListener {
        fun onStartedUpdatingData()
        fun onFinishedUpdatingData()
    }

    private val listeners = mutableListOf<WeakReference<RemoteDataUpdateCoordinatorListener>>()

    var isUpdating: Boolean = false
        private set

    fun onStartedUpdatingData() {
        isUpdating = true
        notifyListenersOnStartedUpdatingData()
    }

    fun onFinishedUpdatingData() {
        isUpdating = false
        notifyListenersOnFinishedUpdatingData()
    }

    fun addListener(listener: RemoteDataUpdateCoordinatorListener) {
        // A listener already registered, compared by identity, is not added twice.
        if (listeners.any { it.get() === listener }) return

        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: RemoteDataUpdateCoordinatorListener) {
        val iterator = listeners.iterator()
        while (iterator.hasNext()) {
            val weakRef = iterator.next()
            if (weakRef.get() === listener) {
                iterator.remove()
                break
            }
        }
    }

    fun notifyListenersOnStartedUpdatingData() {
        // Iterating over a copy lets listeners add or remove themselves during the callback
        // without a ConcurrentModificationException; references whose targets were collected are
        // skipped.
        listeners.toList().forEach {
            val listener = it.get() ?: return@forEach
            listener.onStartedUpdatingData()
        }
    }

    fun notifyListenersOnFinishedUpdatingData() {
        listeners.toList().forEach {
            val listener = it.get() ?: return@forEach
            listener.onFinishedUpdatingData()
        }
    }
}
