/*
 * Holds one process-wide tracker. getTracker returns null until configure is called, and each
 * configure replaces the tracker, dropping its remembered screens.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Holds a single shared [PreviousScreenAnalyticsDataTracker] instance.
 */
object PreviousScreenAnalyticsDataTrackerHolder {
    private var tracker: PreviousScreenAnalyticsDataTracker? = null

    fun configure(analytics: LibraryAnalytics) {
        tracker = PreviousScreenAnalyticsDataTracker(analytics)
    }

    fun getTracker(): PreviousScreenAnalyticsDataTracker? = tracker
}
