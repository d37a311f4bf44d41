/*
 * Turns a news paywall's access decision for one article into a ViewModel describing what to draw
 * over that article. viewModel asks the paywall for the article's access state and picks one
 * ViewModel state. The HTML files come from the HTML provider, and the button text comes from the
 * paywall or from a localized fallback. With no paywall configured, every article gets NONE.
 */
package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.entitlements.IssueAccess
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHtmlProvider
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

class ViewModelProvider(
    private val paywall: NewsPaywall?,
    private val paywallHtmlProvider: NewsPaywallHtmlProvider
) {

    /**
     * Read once, when the provider is built, and reused by every viewModel call.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    fun viewModel(article: NewsArticle): ViewModel {

        // No paywall means there is nothing to show, and the free-article count is reported as
        // zero.
        if (paywall == null) {
            return ViewModel(
                state = ViewModel.State.NONE,
                freeStoriesLeft = 0
            )
        }

        // Text supplied by the paywall wins; the localized resource string is used only when the
        // paywall gives null.
        val getAccessText = paywall.getAccessText
            ?: localeContext.getString(R.string.ui_paymeter_get_access_button_title)

        return when (paywall.accessStateForArticle(article)) {
            NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL -> {
                ViewModel(
                    state = ViewModel.State.METER_OVERLAY,
                    meterStripText = paywall.remainingFreeArticlesStateText,
                    meterStripGetAccessText = getAccessText,
                    meterOverlayFile = paywallHtmlProvider.meteredArticleOverlayFile,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }

            // The meter is used up, so the state is PAYWALL, but the strip texts and overlay file
            // are still set alongside the paywall screen file.
            NewsArticleAccessState.METERED_PAYWALL_FULL -> {
                ViewModel(
                    state = ViewModel.State.PAYWALL,
                    meterStripText = paywall.remainingFreeArticlesStateText,
                    meterStripGetAccessText = getAccessText,
                    meterOverlayFile = paywallHtmlProvider.meteredArticleOverlayFile,
                    paywallFile = paywallHtmlProvider.paywallScreenFile,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }

            NewsArticleAccessState.HAS_ACCESS -> {
                // Access to this article alone doesn't hide the meter. Only full access gives
                // NONE; otherwise the strip with the remaining free-article text is shown.
                if (paywall.hasAccessToEverything() == IssueAccess.HAS_ACCESS) {
                    ViewModel(
                        state = ViewModel.State.NONE,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                    )
                } else {
                    ViewModel(
                        state = ViewModel.State.METER_STRIP,
                        meterStripText = paywall.remainingFreeArticlesStateText,
                        meterStripGetAccessText = getAccessText,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                    )
                }
            }

            // Both unknown and no-access fall back to NONE, so no paywall element is shown.
            NewsArticleAccessState.UNKNOWN,
            NewsArticleAccessState.NO_ACCESS -> {
                ViewModel(
                    state = ViewModel.State.NONE,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }

            // Premium content bypasses the meter. Only the paywall file is set, so the strip texts
            // and overlay file stay null.
            NewsArticleAccessState.NEEDS_PREMIUM_ACCESS -> {
                ViewModel(
                    state = ViewModel.State.PAYWALL,
                    paywallFile = paywallHtmlProvider.paywallScreenFile,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }
        }
    }
}
