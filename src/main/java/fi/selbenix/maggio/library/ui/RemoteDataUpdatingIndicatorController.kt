/*
 * Mirrors the shared update coordinator's state onto a SwipeRefreshLayout. The controller
 * registers itself as a listener on construction. Each start or finish callback re-reads
 * isUpdating rather than trusting the event, and with a null view every update does nothing.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import fi.selbenix.maggio.library.R

class RemoteDataUpdatingIndicatorController(private val remoteDataLoadingIndicatorView: SwipeRefreshLayout?, context: Context) :
    RemoteDataUpdateCoordinator.RemoteDataUpdateCoordinatorListener {

    private val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinatorHolder.getRemoteDataUpdateCoordinator()

    init {
        // Start and end offsets are the same dimension, so the spinner appears at one fixed
        // vertical position.
        val offset = context.resources.getDimensionPixelSize(R.dimen.m_remote_data_loading_indicator_start_position)
        remoteDataLoadingIndicatorView?.setProgressViewOffset(false, offset, offset)
        // The coordinator keeps only a weak reference, so the owner must hold this controller or
        // its callbacks stop once it is collected.
        remoteDataUpdateCoordinator.addListener(this)

        // The initial sync shows the spinner right away when an update was already running before
        // construction.
        updateIndicator()
    }

    private fun updateIndicator() {
        val indicatorView = remoteDataLoadingIndicatorView ?: return
        if (remoteDataUpdateCoordinator.isUpdating) {
            indicatorView.visibility = View.VISIBLE
            indicatorView.isRefreshing = true
        } else {
            indicatorView.visibility = View.GONE
            indicatorView.isRefreshing = false
        }
    }

    override fun onStartedUpdatingData() {
        updateIndicator()
    }

    override fun onFinishedUpdatingData() {
        updateIndicator()
    }
}
