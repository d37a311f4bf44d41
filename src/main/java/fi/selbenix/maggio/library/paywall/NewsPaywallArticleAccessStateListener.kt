package fi.selbenix.maggio.library.paywall

import java.util.UUID

/**
 * Told when the access state of one article changes.
 */
interface NewsPaywallArticleAccessStateListener {
    fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: UUID)
}
