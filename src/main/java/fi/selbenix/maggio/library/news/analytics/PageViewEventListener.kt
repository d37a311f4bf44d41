package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticle

/**
 * Told of each article page shown in the article view, and of its close.
 */
interface PageViewEventListener {
    fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: PageViewEventNavigationSource,
        gesture: Gesture,
        section: String,
        remainingCount: Int,
        consumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean
    )

    fun onNavigatedToPageWithOverlay(article: NewsArticle)

    fun onClose()

    /**
     * Where the user came to the article from.
     */
    enum class PageViewEventNavigationSource {
        SECTION_FRONT,
        PUSH_NOTIFICATION,
        ARTICLE
    }
}
