/*
 * Runs a command at once when the app state is OK, and otherwise parks it behind a one-shot state
 * listener that calls execute again on the next state change, so the command keeps waiting through
 * error states until OK. A null command is dropped.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.AppState.OK

import java.util.concurrent.Executor

internal class AppStateExecutor : Executor {
    override fun execute(command: Runnable?) {
        if (MaggioStandalone.state == OK) {
            if (command != null) {
                command.run()
            }
        } else {
            // Retry once the app state changes
            val appStateListener = object : MaggioStandalone.AppStateListener {
                override fun onAppStateChanged(appState: AppState) {
                    MaggioStandalone.removeAppStateListener(this)
                    execute(command)
                }
            }
            MaggioStandalone.addAppStateListener(appStateListener)
        }
    }
}
