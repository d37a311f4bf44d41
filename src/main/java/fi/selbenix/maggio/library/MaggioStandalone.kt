/*
 * Holds the process-wide launch state and the single standalone app, which reports back through
 * the AppLaunchListener callbacks. The state moves from UNINITIALIZED to SD_CARD_MISSING, or to
 * WAITING on create, and from WAITING to OK or RECOVERABLE_ERROR when the app reports.
 * startResettingApp returns to WAITING and restarts the config sync. Only the two listener
 * callbacks notify state listeners, so setSdCardMissing, create and startResettingApp change the
 * state silently.
 */
package fi.selbenix.maggio.library

import android.app.Application

import fi.selbenix.maggio.library.AppState.OK
import fi.selbenix.maggio.library.AppState.RECOVERABLE_ERROR
import fi.selbenix.maggio.library.AppState.SD_CARD_MISSING
import fi.selbenix.maggio.library.AppState.UNINITIALIZED
import fi.selbenix.maggio.library.AppState.WAITING
import fi.selbenix.maggio.library.notifications.NotificationsManager

internal object MaggioStandalone : MaggioStandaloneApp.AppLaunchListener {

    private var maggioStandaloneApp: MaggioStandaloneApp? = null

    private val appStateListeners = LinkedHashSet<AppStateListener>()
    var state: AppState = UNINITIALIZED
        private set

    fun setSdCardMissing() {
        state = SD_CARD_MISSING
    }

    fun create(
        application: Application,
        userProfile: UserProfile,
        notificationsManager: NotificationsManager
    ) {
        val maggioStandaloneApp = MaggioStandaloneApp(
            application,
            userProfile,
            notificationsManager
        )
        this.maggioStandaloneApp = maggioStandaloneApp
        maggioStandaloneApp.appLaunchListener = this

        state = WAITING
    }

    fun addAppStateListener(appStateListener: AppStateListener) {
        appStateListeners.add(appStateListener)
    }

    fun removeAppStateListener(appStateListener: AppStateListener) {
        appStateListeners.remove(appStateListener)
    }

    fun startResettingApp() {
        state = WAITING
        maggioStandaloneApp?.startAppConfigSync()
    }

    override fun onAppReadyToLaunch() {
        state = OK
        notifyAppStateListeners()
    }

    override fun onAppInitializationFailed() {
        state = RECOVERABLE_ERROR
        notifyAppStateListeners()
    }

    private fun notifyAppStateListeners() {
        // Iterates over a copy so that listeners can remove themselves, as AppStateExecutor's
        // listeners do, without disturbing the loop; a listener added during the loop waits for
        // the next change.
        for (listener in appStateListeners.toSet()) {
            listener.onAppStateChanged(state)
        }
    }

    interface AppStateListener {
        fun onAppStateChanged(appState: AppState)
    }
}
