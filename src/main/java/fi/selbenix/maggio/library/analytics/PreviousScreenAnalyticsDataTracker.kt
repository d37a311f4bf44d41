/*
 * Publishes the analytics data of the previously visited screen as an external attribute. Each
 * navigation to different data shifts the current JSON string into previous. The previous string
 * is parsed with Jackson into a map and added under previous_analytics_data. The key is removed
 * when there is no previous data.
 */
package fi.selbenix.maggio.library.analytics

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.maggio.library.event.LibraryAnalytics

class PreviousScreenAnalyticsDataTracker(private val analytics: LibraryAnalytics) {
    private var currentAnalyticsData: String? = null
    private var previousAnalyticsData: String? = null
    var currentSectionFrontAnalyticsData: String? = null
    fun userDidNavigateToScreenWithAnalyticsData(currentAnalyticsData: String?) {
        // A repeat of the same non-null data changes nothing. A null after null still runs and
        // removes the key.
        if (this.currentAnalyticsData != null && (this.currentAnalyticsData == currentAnalyticsData)) {
            // We are still on the same data, do not change anything.
            return
        }
        previousAnalyticsData = this.currentAnalyticsData
        this.currentAnalyticsData = currentAnalyticsData
        previousAnalyticsData?.let {
            val previousAnalyticsDataEntry = mapOf(
                PREVIOUS_ANALYTICS_DATA_KEY to ObjectMapper().readValue(it, HashMap::class.java)
            )
            analytics.addExternalAttributes(previousAnalyticsDataEntry)
        } ?: run {
            analytics.removeExternalAttribute(PREVIOUS_ANALYTICS_DATA_KEY)
        }
    }

    companion object {
        private const val PREVIOUS_ANALYTICS_DATA_KEY = "previous_analytics_data"
    }
}
