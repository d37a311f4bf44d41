/*
 * Turns view pager callbacks into section-front analytics events. Scroll states are collected
 * between selections, offset changes give the swipe direction, and each selection classifies the
 * gesture that led to it. Every selection updates the screen tracker. Only news tabs that have
 * both an identifier and a name update the previous-screen analytics tracker and record an open
 * event.
 */
package fi.selbenix.maggio.library.ui

import android.support.v4.view.ViewPager

import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onSectionFrontOpen
import fi.selbenix.maggio.library.model.TabConfigurationProvider

/**
 * A listener that publishes analytics events when the user browses the library pages.
 */
class LibraryViewPagerEventWriter(private val tabConfigurationProvider: TabConfigurationProvider) :
    ViewPager.OnPageChangeListener {
    private var swipeType = Gesture.NONE
    /**
     * Non-idle scroll states seen since the last selection, used to tell a tab tap from a
     * swipe.
     */
    private val stateChangeList = ArrayList<Int>()
    private var previousOffset = 0f
    private val screenTracker: ScreenTracker = ScreenTrackerHolder.screenTracker
    private val previousAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker? =
        PreviousScreenAnalyticsDataTrackerHolder.getTracker()

    override fun onPageScrollStateChanged(state: Int) {
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            stateChangeList.add(state)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // An offset of 0 leaves the swipe type unchanged; a growing offset is recorded as a left
        // swipe and a shrinking one as a right swipe, e.g. 0.2 then 0.5 gives LEFT_SWIPE.
        if (positionOffset > 0) {
            if (previousOffset < positionOffset) {
                swipeType = Gesture.LEFT_SWIPE
            } else {
                swipeType = Gesture.RIGHT_SWIPE
            }
        }
        previousOffset = positionOffset
    }

    override fun onPageSelected(position: Int) {
        screenTracker.currentScreenChanged("FrontSectionPageSelected@$position")
        // The states are copied and cleared before the early returns, so even after selecting a
        // non-news page the next gesture starts from an empty list.
        val states = stateChangeList.toList()
        stateChangeList.clear()


        val configurations = tabConfigurationProvider.currentTabConfigurations ?: return
        if (position >= configurations.size) return
        if (!configurations[position].isNewsTab) return

        val currentFront = configurations[position]
        val identifier = currentFront.identifier ?: return
        val title = currentFront.name ?: return
        val analyticsData = currentFront.analyticsData

        previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(analyticsData)
        previousAnalyticsDataTracker?.currentSectionFrontAnalyticsData = analyticsData

        // No recorded states means a selection without scrolling, such as from onFirstPageOpened;
        // any sequence other than the ones below records no open event.
        if (states.isEmpty()) {
            onSectionFrontOpen(Gesture.NONE, identifier, title, analyticsData)
        } else if (states.size == 1) {
            // Settling without dragging is treated as a tab tap
            if (states[0] == ViewPager.SCROLL_STATE_SETTLING) {
                onSectionFrontOpen(Gesture.TAP, identifier, title, analyticsData)
            }
        } else if (states.size == 2) {
            if (states[0] == ViewPager.SCROLL_STATE_DRAGGING && states[1] == ViewPager.SCROLL_STATE_SETTLING) {
                // Dragging followed by settling is treated as a swipe
                onSectionFrontOpen(swipeType, identifier, title, analyticsData)
            }
        }

        stateChangeList.clear()
    }

    fun onFirstPageOpened() {
        onPageSelected(0)
    }
}
