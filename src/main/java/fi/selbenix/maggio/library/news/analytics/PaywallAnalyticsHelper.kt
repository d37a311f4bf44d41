/*
 * Writes the paywall meter events for an article. One records consumption of a metered article
 * with the same navigation and count attributes as the other article events. The other records the
 * get-access tap and carries only the article's fields. Each function builds its event and writes
 * it to LibraryAnalytics at once.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEvent
import fi.selbenix.maggio.library.news.NewsArticle

const val EVENT_ARTICLE_PAYMETER_CONSUMED = "Article: paymeter consumed"
const val EVENT_ARTICLE_GET_ACCESS_TAPPED = "Article: Get access tapped"

fun onArticlePaymeterConsumed(
    article: NewsArticle,
    navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    gesture: Gesture,
    section: String,
    remainingCount: Int,
    consumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean
) {
    val event = articleEventWithName(
        EVENT_ARTICLE_PAYMETER_CONSUMED, article,
        navigationSource, gesture, section, remainingCount,
        consumedCount, freeArticlesForPeriod, paymeterConsumed
    )
    LibraryAnalytics.write(event)
}

/**
 * Unlike the consumed event, this event gets no gesture, section or count attributes.
 */
fun onPaymeterGetAccessTapped(article: NewsArticle) {
    val paymeterOverlayEvent = LibraryEvent.create(EVENT_ARTICLE_GET_ACCESS_TAPPED)
    val event = libraryEventWithArticleParameters(
        paymeterOverlayEvent,
        article
    )
    LibraryAnalytics.write(event)
}
