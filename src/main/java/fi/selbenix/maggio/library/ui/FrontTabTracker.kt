/*
 * Broadcasts front tab changes, identified by a tab id string, to listeners in the order they were
 * added.
 */
package fi.selbenix.maggio.library.ui

class FrontTabTracker {
    private val listeners = mutableListOf<Listener>()

    fun frontTabChangedToTab(tabId: String) {
        for (listener in listeners) {
            listener.onFrontTabChanged(tabId)
        }
    }

    /**
     * Duplicates are not checked, so adding a listener twice delivers each change to it twice.
     */
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    interface Listener {
        fun onFrontTabChanged(tabId: String)
    }
}
