package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.paywall.ViewModel

/**
 * Gives the paywall state of an article and asks for metered access to it.
 */
interface PaywallInfoProvider {
    fun paywallViewModel(article: NewsArticle): ViewModel
    fun requestMeteredAccessToArticle(article: NewsArticle)
}
