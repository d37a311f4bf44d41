/*
 * Times how long each article page stays on screen. When a page is reached, a page view event is
 * built and held as pending with its start time. The next navigation, an overlay page or onClose
 * flushes it with PageViewDuration added before anything new is recorded. The two fields are set
 * together in addEvent and cleared together after writing.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEvent
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.util.ExecutorPool
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

internal class PageViewAnalyticsEventWriter : PageViewEventListener {

    /**
     * Held until the reader leaves the page; null means no page is being timed.
     */
    private var pendingPageViewEvent: LibraryEvent? = null
    /**
     * Zero means no timing is in progress, and it is checked along with the pending event.
     */
    private var pendingPageViewEventStartTime: Long = 0
    private val backgroundExecutor: ExecutorService = ExecutorPool.cpuExecutor

    override fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        gesture: Gesture,
        section: String,
        remainingCount: Int,
        consumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean
    ) {
        // The previous page must be flushed first, or addEvent would overwrite it and its view
        // would never be written.
        sendPendingEvent()
        addEvent(
            article,
            navigationSource,
            gesture,
            section,
            remainingCount,
            consumedCount,
            freeArticlesForPeriod,
            paymeterConsumed
        )
    }

    override fun onNavigatedToPageWithOverlay(article: NewsArticle) {
        // An overlay page records only the overlay display event and starts no new pending view,
        // so time spent behind the overlay is not timed.
        sendPendingEvent()

        val paymeterOverlayEvent = LibraryEvent.create(EVENT_PAYMETER_OVERLAY_DISPLAY)
        val event = libraryEventWithArticleParameters(
            paymeterOverlayEvent,
            article
        )
        LibraryAnalytics.write(event)
    }

    private fun addEvent(
        article: NewsArticle,
        source: PageViewEventListener.PageViewEventNavigationSource,
        gesture: Gesture,
        section: String,
        remainingCount: Int,
        consumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean
    ) {
        pendingPageViewEventStartTime = System.nanoTime()

        val eventName = "Article: page view"
        val event = LibraryEvent.create(eventName)
            .withAttribute(ATTRIBUTE_GESTURE, gesture.value)
            .withAttribute(ATTRIBUTE_NAVIGATION_SOURCE, source.toString().lowercase(Locale.US))
            .withAttribute(ATTRIBUTE_SECTION, section)
            .withAttribute(ATTRIBUTE_PAYMETER_REMAINING_COUNT, remainingCount)
            .withAttribute(ATTRIBUTE_PAYMETER_COSUMED_COUNT, consumedCount)
            .withAttribute(ATTRIBUTE_PAYMETER_FREE_ARTICLES_FOR_PERIOD, freeArticlesForPeriod)
            .withAttribute(ATTRIBUTE_PAYMETER_CONSUMED, paymeterConsumed)
        pendingPageViewEvent = libraryEventWithArticleParameters(
            event,
            article
        )
    }

    private fun sendPendingEvent() {
        // Returns at once when nothing is pending. The local copy shadows the field so the field
        // can be cleared below after writing.
        val pendingPageViewEvent = with(pendingPageViewEvent ?: return) { this }
        if (pendingPageViewEventStartTime == 0L) {
            return
        }

        // Whole seconds, truncated: a view of 2.9 s is reported as 2.
        val pageViewSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - pendingPageViewEventStartTime)
        LibraryAnalytics.write(pendingPageViewEvent.withAttribute("PageViewDuration", pageViewSeconds))
        this.pendingPageViewEvent = null
        pendingPageViewEventStartTime = 0
    }

    /**
     * Flushes the last page when the article view closes so that its duration is still written.
     */
    override fun onClose() {
        sendPendingEvent()
    }
}
