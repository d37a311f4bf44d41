/*
 * Decides whether a news article can be read by combining per-article flags, the provider's
 * access-to-everything answer and a free-article meter, and lets readers spend free reads on
 * metered articles. At construction the paywall registers itself with the provider and with the
 * meter's period-change callback, so entitlement updates, period rollovers and meter resets all
 * fan out to two weakly held listener groups: per-article listeners keyed by UUID and general
 * state listeners. Counts and texts for the user come straight from the meter.
 * requestMeteredAccessToArticle recomputes the article's state itself and consumes a free read
 * only when that state is CAN_BE_ACCESSED_VIA_METERED_PAYWALL.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.entitlements.IssueAccess
import fi.selbenix.maggio.library.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.richiekit.Log
import java.lang.ref.WeakReference
import java.util.UUID

class NewsPaywall(private val meter: NewsPaywallMeter, private val accessInformationProvider: IssueAccessInformationProvider)
    : IssueAccessInformationProvider.Listener {
    /**
     * Keyed by article UUID; listeners are held through WeakReference so registering does not keep
     * them alive, and cleared references are skipped when notifying.
     */
    private val articleListeners = mutableMapOf<UUID, MutableSet<WeakReference<NewsPaywallArticleAccessStateListener>>>()
    private val stateListeners = mutableSetOf<WeakReference<NewsPaywallStateListener>>()

    init {
        accessInformationProvider.addAccessInformationUpdatesListener(this)
        // Assigning replaces any earlier callback on the meter; a period rollover can change every
        // metered article's state, so both listener groups are told.
        meter.periodChangeListener = {
            notifyAllListenersOfChangedArticleStates()
            notifyAllStateListenersDidChangeState()
        }
    }

    val remainingFreeArticlesStateText: String
        get() {
            return meter.remainingFreeArticlesStateText
        }

    val getAccessText: String?
        get() {
            return meter.getAccessText
        }

    val numberOfRemainingFreeArticles: Int
        get() {
            return meter.numberOfRemainingFreeArticles()
        }

    val numberOfUsedFreeArticles: Int
        get() {
            return meter.numberOfUsedFreeArticles()
        }

    val numberOfFreeArticlesForPeriod: Int
        get() {
            return meter.freeArticlesPerPeriod
        }

    fun hasAccessToEverything(): IssueAccess {
        return accessInformationProvider.accessToEverything()
    }

    /**
     * Delegates to the meter's per-UUID check, the same check that makes
     * accessStateWithMeteredPaywall return HAS_ACCESS.
     */
    fun paymeterConsumedByArticle(article: NewsArticle): Boolean {
        return meter.hasAccessTo(article.uuid())
    }

    fun accessStateForArticle(article: NewsArticle): NewsArticleAccessState {
        // Check order matters: feed-config free access or a FREE article wins before any
        // entitlement lookup, then a full entitlement, then NO_ACCESS articles need premium, and
        // the rest go through the meter; a METERED article with no subscription and a meter that
        // is not full yields CAN_BE_ACCESSED_VIA_METERED_PAYWALL.
        if (article.newsFeedAccessConfig?.freeFullArticleAccess == true ||
                article.getMeteredPaywallAccess() == NewsArticle.MeteredPaywallAccess.FREE) {
            return NewsArticleAccessState.HAS_ACCESS
        }

        // Every IssueAccess value other than HAS_ACCESS is treated as having no subscription.
        return when (accessInformationProvider.accessToEverything()) {
            IssueAccess.HAS_ACCESS -> {
                NewsArticleAccessState.HAS_ACCESS
            }
            else -> {
                if (article.getMeteredPaywallAccess() == NewsArticle.MeteredPaywallAccess.NO_ACCESS) {
                    NewsArticleAccessState.NEEDS_PREMIUM_ACCESS
                } else {
                    accessStateWithMeteredPaywall(article)
                }
            }
        }
    }

    /**
     * A null article gives "unknown"; both metered states map to "metered", and
     * NEEDS_PREMIUM_ACCESS is reported the same as NO_ACCESS.
     */
    fun accessHtmlContextStateForArticle(article: NewsArticle?): String {
        if (article == null) {
            return "unknown"
        }
        return when (accessStateForArticle(article)) {
            NewsArticleAccessState.UNKNOWN -> "unknown"
            NewsArticleAccessState.NO_ACCESS -> "no_access"
            NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL -> "metered"
            NewsArticleAccessState.METERED_PAYWALL_FULL -> "metered"
            NewsArticleAccessState.HAS_ACCESS -> "access"
            NewsArticleAccessState.NEEDS_PREMIUM_ACCESS -> "no_access"
        }
    }

    /**
     * Only the CAN_BE_ACCESSED_VIA_METERED_PAYWALL branch changes the meter or notifies anyone.
     */
    fun requestMeteredAccessToArticle(article: NewsArticle) {
        when (accessStateForArticle(article)) {
            NewsArticleAccessState.UNKNOWN, NewsArticleAccessState.HAS_ACCESS,
            NewsArticleAccessState.NO_ACCESS -> {
                // Do nothing
            }
            NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL -> {
                // Reaching the limit here logs and returns without using a read or notifying.
                if (meter.areAllFreeArticlesUsed) {
                    Log.debug("Trying to get request access for article when metered paywall is full: $article")
                    return
                }
                meter.useFreeArticle(article.uuid())
                // If this read filled the meter, other unread metered articles now resolve to
                // METERED_PAYWALL_FULL, so every article listener is told; with 5 reads per period
                // and 4 used, the 5th read notifies all registered articles, while the 4th
                // notifies only this one.
                if (meter.areAllFreeArticlesUsed) {
                    notifyAllListenersOfChangedArticleStates()
                } else {
                    notifyDidChangeAccessState(article.uuid())
                }
                notifyAllStateListenersDidChangeState()

            }
            NewsArticleAccessState.METERED_PAYWALL_FULL, NewsArticleAccessState.NEEDS_PREMIUM_ACCESS, -> {
                // Do nothing
            }
        }
    }

    fun addArticleListener(listener: NewsPaywallArticleAccessStateListener, article: UUID) {
        // getOrElse does not insert the new set, hence the explicit store afterwards;
        // WeakReference compares by identity, so adding the same listener twice keeps two entries
        // and it is notified twice.
        val listeners: MutableSet<WeakReference<NewsPaywallArticleAccessStateListener>> = articleListeners.getOrElse(article) {
            mutableSetOf()
        }
        listeners.add(WeakReference(listener))
        articleListeners[article] = listeners
    }

    fun addStateListener(listener: NewsPaywallStateListener) {
        stateListeners.add(WeakReference(listener))
    }

    /**
     * A reset can change every metered state, so both listener groups are notified after it.
     */
    fun debug_resetMeter() {
        meter.debug_resetMeter()
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }

    // MARK: - IssueAccessInformationProvider.Listener implementation

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        // New entitlement data can change the state of any article, so all listeners are
        // refreshed.
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {
        // Do nothing
    }

    // MARK: - Private methods

    private fun accessStateWithMeteredPaywall(article: NewsArticle): NewsArticleAccessState {
        // Coming before the full check, this keeps articles already unlocked by the meter readable
        // after the meter fills.
        if (meter.hasAccessTo(article.uuid())) {
            return NewsArticleAccessState.HAS_ACCESS
        }

        if (meter.areAllFreeArticlesUsed) {
            return NewsArticleAccessState.METERED_PAYWALL_FULL
        }

        // With the meter neither full nor covering this UUID, the article's own metered flag
        // decides.
        return when (article.getMeteredPaywallAccess()) {
            NewsArticle.MeteredPaywallAccess.FREE -> NewsArticleAccessState.HAS_ACCESS
            NewsArticle.MeteredPaywallAccess.NO_ACCESS -> NewsArticleAccessState.NO_ACCESS
            NewsArticle.MeteredPaywallAccess.METERED -> NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL
        }
    }

    private fun notifyAllListenersOfChangedArticleStates() {
        // Walks every UUID ever registered, including ones whose listeners have all been
        // collected.
        articleListeners.keys.forEach {
            notifyDidChangeAccessState(it)
        }
    }

    private fun notifyDidChangeAccessState(uuid: UUID) {
        articleListeners[uuid]?.forEach {
            it.get()?.newsPaywallDidChangeAccessState(this, uuid)
        }
    }

    private fun notifyAllStateListenersDidChangeState() {
        stateListeners.forEach {
            it.get()?.newsPaywallDidChangeState(this)
        }
    }
}
