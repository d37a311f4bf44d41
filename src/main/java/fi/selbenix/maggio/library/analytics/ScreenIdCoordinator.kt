/*
 * On every navigation to a new screen, overwrites the shared ScreenId analytics attribute with a
 * fresh random UUID, so events are grouped per screen visit.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.ui.ScreenTracker

import java.util.UUID

class ScreenIdCoordinator : ScreenTracker.ScreenTrackerListener {
    override fun onUserNavigatedToNewScreen() {
        UUID.randomUUID().toString().also {
            LibraryAnalytics.addExternalAttributes(mapOf("ScreenId" to it))
        }
    }
}
