/*
 * Immutable display state for the news list, telling which of the progress bar, load-failure view
 * and grid is visible, plus the feed to show; instances come only from the three factory methods.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder

class ViewModel private constructor(
    val isProgressBarVisible: Boolean,
    val isLoadingFailedViewVisible: Boolean,
    val isGridViewVisible: Boolean,
    val newsFeed: NewsFeed?
) {
    companion object {
        fun newLoadingViewModel(): ViewModel {
            // The progress bar is shown only when the shared update coordinator reports that no
            // update is running.
            val isLoading = !RemoteDataUpdateCoordinatorHolder.getRemoteDataUpdateCoordinator().isUpdating
            return ViewModel(isLoading, false, false, null)
        }

        fun newLoadingFailedViewModel(): ViewModel = ViewModel(false, true, false, null)

        fun newLoadedViewModel(feed: NewsFeed?): ViewModel = ViewModel(false, false, true, feed)
    }
}
