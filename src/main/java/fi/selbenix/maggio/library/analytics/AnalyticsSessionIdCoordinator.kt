/*
 * Sets the shared analytics SessionId attribute to a fresh random UUID whenever a session starts
 * or resumes. Events written after that carry the new id.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics

import java.util.UUID

class AnalyticsSessionIdCoordinator {
    fun onStartSession() {
        updateAnalyticsSessionId()
    }

    fun onResumeSession() {
        updateAnalyticsSessionId()
    }

    private fun updateAnalyticsSessionId() {
        // Each call replaces any earlier SessionId value.
        LibraryAnalytics.addExternalAttributes(mapOf("SessionId" to UUID.randomUUID().toString()))
    }
}
