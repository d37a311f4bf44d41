/*
 * Hosts a swipeable pager of full news articles, opened from a feed through the companion's
 * startActivity, which checks connectivity and the paywall before it builds the launch intent.
 * onCreate reads the intent extras, wires the NewsPagerAdapter, the SwiperViewController and a
 * NewsFullArticlesProvider, then builds the toolbar and overlay views in setupView. Swiper
 * callbacks (onPageDidAppear, onPan) keep currentArticle, the toolbar indicator, the title, the
 * share button and the paywall overlay in step with the visible page. Paywall listener callbacks
 * refresh the overlay and can send a page-view event that was held back while metered access was
 * pending. Purchase and sign-in screens are PurchaseFlowViewPresenter instances placed in the
 * shared overlay container, which also holds fullscreen video and the photo gallery.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutCompat
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import fi.selbenix.ads.AdManager
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.AdManagerHolder
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onLinkClickedFromArticle
import fi.selbenix.maggio.library.event.onShareSheetOpen
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.analytics.onArticlePaymeterConsumed
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.analytics.onPaymeterGetAccessTapped
import fi.selbenix.maggio.library.news.asset.PhotoPathProvider
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.paywall.NewsPaywallHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded
import fi.selbenix.maggio.library.ui.FrontTabTrackerHolder
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.ui.SubscriptionRestoreUiNotifier
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.NetworkStateProvider
import fi.selbenix.maggio.library.util.actionBarHeight
import fi.selbenix.richiekit.CommonIntentLauncher
import fi.selbenix.swiper.Swiper
import fi.selbenix.swiper.SwiperView
import fi.selbenix.swiper.SwiperViewController

import java.io.File
import java.util.Collections
import java.util.UUID

/**
 * Acts as the listener for the pager adapter, the swiper, the paywall and the purchase-flow
 * presenter, so most state changes arrive through the overrides below rather than through direct
 * calls.
 */
class NewsArticleActivity : OrientationControlActivity(), NewsPagerAdapter.DataSetListener,
    NewsPagerAdapter.WebViewListener, PaywallInfoProvider, PhotoPathProvider,
    PaywallMeterOverlay.Listener, NewsPaywallArticleAccessStateListener, NewsPaywallStateListener,
    PurchaseFlowViewPresenter.Listener, Swiper.Delegate {
    private val adManagerHolder = AdManagerHolder
    private lateinit var adManager: AdManager
    private val networkStateProvider = NetworkStateProvider(this)
    private val localeContext = LocaleContextHolder.INSTANCE.localeContext
    /**
     * Starts as TAP for the first page and is then set by onPan from the direction of each swipe.
     * Analytics events report it as the gesture that reached the page.
     */
    private var navigationGesture = Gesture.TAP

    private lateinit var feedClientConfiguration: NewsFeedClientConfiguration
    /**
     * When true, the article provider excludes every article except the source article, so only
     * one page is shown.
     */
    private var singleArticleMode: Boolean = false
    private lateinit var newsPagerAdapter: NewsPagerAdapter
    private var swiperController: SwiperViewController? = null
    private var swiperView: SwiperView? = null
    /**
     * Pan percent from the previous onPan call. The next call compares against it to tell the
     * swipe direction.
     */
    private var previousPercent = 0f
    private lateinit var newsFullArticlesProvider: NewsFullArticlesProvider
    private var titleView: TextView? = null
    private var toolbarScrollIndicator: ToolbarScrollIndicator? = null
    private var shareArticleButton: ImageButton? = null
    private var showArticleCounter: Boolean = false
    private var overlayContainer: ViewGroup? = null
    private var videoViewContainer: FrameLayout? = null
    /**
     * True while a web video's custom view covers the overlay container. onBackPressed reads it to
     * leave fullscreen instead of closing the activity.
     */
    private var isDisplayingVideoInFullscreen = false
    /**
     * Set from the intent in onCreate and switched to ARTICLE after the first page appears, so
     * later page views count as in-article navigation.
     */
    private lateinit var navigationSource: PageViewEventListener.PageViewEventNavigationSource
    private val eventListener: PageViewEventListener = PageViewAnalyticsEventWriter()

    private var paywallMeterStripView: PaywallMeterStripView? = null

    private val paywall = NewsPaywallHolder.paywall
    private val newsPaywallHtmlProvider = NewsPaywallHtmlProvider
    private val paywallViewModelProvider = ViewModelProvider(paywall, newsPaywallHtmlProvider)
    private val subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier(this)
    private val productDetailManagerProvider = PurchaseManagerProvider
    /**
     * The restore flag lambda always returns true, so every restore is treated as started by the
     * user. Restore results go to subscriptionRestoreUiNotifier, which decides whether to notify.
     */
    private val paywallIapContext = PaywallIapContext(
        restoreIsTriggeredByUser = { true },
        onRestoreSubscriptionCallback = { descriptions, flag ->
            subscriptionRestoreUiNotifier.notifyUserIfNeeded(descriptions, flag)
        }
    )
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
    private var purchaseManager: PurchaseManager? = null
    /**
     * The article on the visible page, updated in onPageDidAppear. Lambdas passed to the adapter
     * and presenters read it when they are invoked, not when they are created.
     */
    private var currentArticle: NewsArticle? = null
    /**
     * Article whose metered access was requested from the overlay. While set, the page-view event
     * for it waits until newsPaywallDidChangeAccessState confirms the change.
     */
    private var analyticsRequestedAccessForArticle: NewsArticle? = null
    private val frontTabTracker = FrontTabTrackerHolder.frontTabTracker
    private val screenTracker = ScreenTrackerHolder.screenTracker
    private val previousAnalyticsDataTracker = PreviousScreenAnalyticsDataTrackerHolder.getTracker()

    override fun onCreate(savedInstanceState: Bundle?) {
        val activity = this
        // Runs before super.onCreate and may finish the activity, which the isFinishing check
        // below catches before any view or intent data is used.
        startLaunchActivityIfNeeded(savedInstanceState)
        super.onCreate(savedInstanceState)
        if (isFinishing) {return }
        hideActionBar()

        adManager = adManagerHolder.adManager()

        // The configuration extra is required and the !! throws if it is missing. createIntent
        // always puts it.
        feedClientConfiguration =
            intent.getParcelableExtra<NewsFeedClientConfiguration>(KEY_NEWS_FEED_CLIENT_CONFIGURATION)!!
        var globalAdSlot = intent.getStringExtra(KEY_GLOBAL_AD_SLOT_IDENTIFIER)
        singleArticleMode = intent.getBooleanExtra(SINGLE_ARTICLE_MODE, false)
        navigationSource = intent.getSerializableExtra(NAVIGATION_SOURCE)
                as PageViewEventListener.PageViewEventNavigationSource
        // The adapter is built before the SwiperViewController because the controller takes it.
        // Paywall-related listeners are only passed when a paywall exists, so the adapter gets
        // null for them otherwise.
        newsPagerAdapter = NewsPagerAdapter(
            context = this@NewsArticleActivity,
            webViewListener = this@NewsArticleActivity,
            dataSetListener = this@NewsArticleActivity,
            paywallIapContext = paywallIapContext,
            currentAccessControlledByPaywall = { articleAccess(currentArticle) },
            paywallInfoProvider = if (paywall != null) this@NewsArticleActivity else null,
            paywallMeterOverlayListener = if (paywall != null) this@NewsArticleActivity else null
        )
        swiperController =
            SwiperViewController(this@NewsArticleActivity, newsPagerAdapter, this@NewsArticleActivity)
        // An ad slot in the feed configuration overrides the one from the intent extra. Slot ads
        // are configured only if either one is present.
        val feedConfigurationGlobalSlot =
            feedClientConfiguration.adSlotIdentifier
        if (feedConfigurationGlobalSlot != null) {
            globalAdSlot = feedConfigurationGlobalSlot
        }

        if (globalAdSlot != null) {
            val swipeController: SwiperViewController? = swiperController
            if (swipeController != null) {
                swipeController.configureSlotAds(adManager, globalAdSlot)
            }
        }
        // The source article id selects the single article in single-article mode and the start
        // page in setStartPosition.
        newsFullArticlesProvider = newsFullArticleProviderFactory(this@NewsArticleActivity,
            singleArticleMode, UUID.fromString(intent.getStringExtra(SOURCE_ARTICLE_ID)))

        newsPagerAdapter.setArticlesProvider(newsFullArticlesProvider)

        paywall?.addStateListener(this)
        purchaseManager = productDetailManagerProvider.productDetailManager(activity, paywallIapContext)

        // Runs last because it reads the adapter's page count and the article provider, both set
        // up above.
        setupView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        purchaseManager?.let {
            // The purchase manager takes the result first. The activity's default handling runs
            // only when processActivityResult reports the result as not consumed.
            if (!it.processActivityResult(requestCode, data)) {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        eventListener.onClose()
    }

    override fun onDestroy() {
        // onCreate can return early before the adapter is assigned, for example when the activity
        // is already finishing, so the lateinit is checked first.
        if (this::newsPagerAdapter.isInitialized) {
            newsPagerAdapter.onDestroy()
        }
        eventListener.onClose()
        purchaseManager?.dispose(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // While a video is fullscreen, Back only leaves fullscreen. Otherwise the front tab is
        // synced to the current article's tab before the activity closes.
        if (isDisplayingVideoInFullscreen) {
            onHideCustomView()
        } else {
            updateFrontTabTracker()
            super.onBackPressed()
        }
    }

    companion object {
        const val KEY_NEWS_FEED_CLIENT_CONFIGURATION = "news_feed_client_configuration"
        const val KEY_GLOBAL_AD_SLOT_IDENTIFIER = "global_ad_slot_identifier"
        const val SINGLE_ARTICLE_MODE = "single_article_mode"
        const val SOURCE_ARTICLE_ID = "source_article_id"
        const val NAVIGATION_SOURCE = "navigation_source"
        const val ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS = "all_access_entitlement_product_tags"

        @JvmStatic
        fun startActivity(
            activity: Activity,
            newsAccess: NewsAccess,
            userProfile: UserProfile,
            feedConfiguration: NewsFeedClientConfiguration,
            localeContext: LocaleContext,
            signInCallbacks: SignInCallbacks?,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource,
            article: NewsArticle,
            paywall: NewsPaywall?
        ): Boolean {

            // Returns true only when an intent was built and started. A false result means
            // createIntent has already shown a toast or an alert, or denied access.
            val intent = createIntent(
                activity = activity,
                access = newsAccess,
                profile = userProfile,
                feedConfiguration = feedConfiguration,
                localeContext = localeContext,
                signInCallbacks = signInCallbacks,
                navigationSource = navigationSource,
                article = article,
                paywall = paywall
            )

            return if (intent != null) {
                activity.startActivity(intent)
                // Slide-up entry animation, matched by the slide-down exit in closeSwiper.
                activity.overridePendingTransition(
                    R.anim.m_slide_fade_in_up,
                    R.anim.m_fade_out
                )

                true
            } else {
                false
            }
        }

        @JvmStatic
        private fun createIntent(
            activity: Activity,
            access: NewsAccess,
            profile: UserProfile,
            feedConfiguration: NewsFeedClientConfiguration,
            localeContext: LocaleContext,
            signInCallbacks: SignInCallbacks?,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource,
            article: NewsArticle,
            paywall: NewsPaywall?
        ): Intent? {
            val networkStateProvider = NetworkStateProvider(activity)

            // An article loaded from an external URL cannot open offline, so a toast is shown and
            // no activity starts.
            if (!networkStateProvider.isInternetConnectionAvailable && article.shouldBeLoadedFromExternalUrl()) {
                Toast.makeText(
                    activity,
                    LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_article_not_available_in_offline_mode),
                    Toast.LENGTH_LONG
                ).show()

                return null
            }

            if (paywall != null) {
                val articleAccessState = paywall.accessStateForArticle(article)

                // The metered branch counts only for users without full-article access, while
                // NEEDS_PREMIUM_ACCESS always enters it. In both cases the activity still opens,
                // and its paywall overlay handles access there.
                if ((!access.userHasAccessToFullArticles && articleAccessState == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL) ||
                    articleAccessState == NewsArticleAccessState.NEEDS_PREMIUM_ACCESS
                ) {
                    // Opening a metered article from the feed uses up a meter slot right away, and
                    // the consumption event is logged with a TAP gesture.
                    if (articleAccessState == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL) {
                        paywall.requestMeteredAccessToArticle(article)
                    }
                    // A temporary provider is built here only to find the article's page index,
                    // which becomes the section name in the analytics event.
                    val newsFullArticlesProvider = newsFullArticleProviderFactory(
                        activity,
                        article.swipeDisabled,
                        article.uuid()
                    )
                    val sectionIndex = newsFullArticlesProvider.articles.indexOf(article)
                    if (articleAccessState == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL) {
                        onArticlePaymeterConsumed(
                            article = article,
                            navigationSource = navigationSource,
                            gesture = Gesture.TAP,
                            section = sectionNameForPageIndex(sectionIndex, newsFullArticlesProvider),
                            remainingCount = paywall.numberOfRemainingFreeArticles,
                            consumedCount = paywall.numberOfUsedFreeArticles,
                            freeArticlesForPeriod = paywall.numberOfFreeArticlesForPeriod,
                            paymeterConsumed = paywall.paymeterConsumedByArticle(article)
                        )
                    }
                } else {
                    // Any other state opens normally except NO_ACCESS, which blocks the launch
                    // without feedback.
                    if (paywall.accessStateForArticle(article) == NewsArticleAccessState.NO_ACCESS) {
                        return null;
                    }
                }
            } else if (!access.userHasAccessToFullArticles) {

                // Without a paywall, users without news access get an alert. It offers sign-in
                // only when the user is not signed in and login is enabled.
                val loginPromptEnabled = !profile.isAuthenticated() && profile.isUserLoginEnabled()

                val paywallConfiguration = profile.getAppConfig()?.paywallConfiguration?.paywallDisplayConfiguration?.noNewsAccessPaywallConfiguration
                showNoNewsAccessPaywallAlert(
                    context = activity,
                    localeContext = localeContext,
                    configuration = paywallConfiguration,
                    showSignInButton = loginPromptEnabled,
                    showLoginCallbacks = signInCallbacks
                )

                return null
            }

            val intent = Intent(activity, NewsArticleActivity::class.java)
            intent.putExtra(SOURCE_ARTICLE_ID, article.uuid().toString())
            intent.putExtra(KEY_NEWS_FEED_CLIENT_CONFIGURATION, feedConfiguration)

            intent.putExtra(NAVIGATION_SOURCE, navigationSource)
            // swipeDisabled doubles as single-article mode, so articles that opt out of swiping
            // open on their own.
            intent.putExtra(SINGLE_ARTICLE_MODE, article.swipeDisabled)
            return intent
        }

        private fun sectionNameForPageIndex(
            pageIndex: Int,
            newsProvider: NewsFullArticlesProvider
        ): String {
            // Callers always get a String, and "" means no section matched.
            return titleFromSection(pageIndex, newsProvider) ?: ""
        }

        private fun titleFromSection(
            pageIndex: Int,
            newsProvider: NewsFullArticlesProvider
        ): String? {
            val sectionsList = newsProvider.sections

            // With two or more sections the list is copied and reversed, so the loop checks them
            // from last to first. A single section, or none, is kept as is. A sections value that
            // is not a Collection always takes the reversing path.
            val sections =
                if (sectionsList is Collection<*> && sectionsList.size <= 1) {
                    sectionsList.toList()
                } else {
                    sectionsList.toMutableList().apply { Collections.reverse(this) }
                }

            for (i in 0 until sections.size) {
                val section = sections.get(i)
                // A section without a page number is treated as Int.MAX_VALUE, so it never
                // matches.
                val pageNumber = section.pageNumber ?: Int.MAX_VALUE

                // Page numbers are 1-based while pageIndex is 0-based. Example: sections at pages
                // 1, 4 and 9 are checked as 9, 4, 1. For pageIndex 5 the target is 6, 9 fails and
                // 4 matches, so that section's title is returned. For pageIndex -1 (article not
                // found) only sections at page 0 or below can match.
                if (pageNumber <= pageIndex + 1) {
                    return section.title
                }
            }
            return null
        }

        /**
         * Returns true when an article should be left out of the pager.
         */
        fun excludeArticlePolicy(
            article: NewsArticle,
            provider: NetworkStateProvider,
            singleArticleMode: Boolean,
            articleUUID: UUID? = null
        ): Boolean {
            if (singleArticleMode) {
                // In single-article mode every article except the one with articleUUID is
                // excluded. If articleUUID is null, every article with a non-null uuid is
                // excluded.
                return article.uuid() != articleUUID
            } else {
                val externalUrlInOfflineMode =
                    !provider.isInternetConnectionAvailable && article.shouldBeLoadedFromExternalUrl()
                val skipSwipeableArticle = article.swipeDisabled

                // In swipe mode, articles that need an external URL while offline are dropped, and
                // so is every swipeDisabled article, because those open only in single-article
                // mode.
                return (externalUrlInOfflineMode) || (skipSwipeableArticle)
            }
        }

        private fun newsFullArticleProviderFactory(
            context: Context,
            singleArticleMode: Boolean,
            articleUUID: UUID? = null
        ): NewsFullArticlesProvider {
            // The lambda reads this NetworkStateProvider each time it runs, so connectivity is
            // checked when the provider filters, not when the factory is called.
            val provider = NetworkStateProvider(context)
            return NewsFullArticlesProvider(
                activeTabs = CurrentTabListHolder.tabsConfiguration,
                excludeArticlePolicy = { article ->
                    excludeArticlePolicy(
                        article,
                        provider,
                        singleArticleMode,
                        articleUUID
                    )
                }
            )
        }
    }
    /**
     * Returning true tells the caller that the URL was a gallery photo and the gallery was opened,
     * so the web view should not load it.
     */
    override fun photoGalleryUrlIntercepted(url: String, article: NewsArticle): Boolean {
        val gallery = photoGalleryFromUrl(url, article)
        if (gallery != null) {
            // The gallery was found because one of its photos matches the URL, so this index
            // points at that photo.
            val photoIndex = gallery.indexOfFirst { it.matchesUrl(url) }
            // Starts the asset downloads first, so the gallery can use local files once they
            // arrive.
            startLoadingGalleryPhotos(article = article)
            openGallery(gallery, photoIndex, article)

            return true
        } else {
            return false
        }
    }

    override fun onLinkClicked(url: String, article: NewsArticle) {
        onLinkClickedFromArticle(url, article)
        CommonIntentLauncher.openUrl(url, this)
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // Only FrameLayout custom views are shown. Any other view is ignored and fullscreen mode
        // is not entered.
        val frameLayout = view as? FrameLayout ?: return

        isDisplayingVideoInFullscreen = true
        videoViewContainer = frameLayout
        // -1 is MATCH_PARENT for both dimensions, so the video fills the overlay container above
        // the pager.
        overlayContainer?.addView(videoViewContainer, ViewGroup.LayoutParams(-1, -1))

        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Lets fullscreen video rotate freely. onHideCustomView restores the default orientation
        // support.
        enableFullOrientationSupport()
    }

    override fun onHideCustomView() {
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        overlayContainer?.removeView(videoViewContainer)

        isDisplayingVideoInFullscreen = false
        videoViewContainer = null

        setDefaultOrientationSupport()
    }

    override fun onPageDidAppear(position: Int) {
        screenTracker.currentScreenChanged("ArticlePageSwipe")

        // currentArticle is set first because the update calls below and the paywall lambdas all
        // read it.
        currentArticle = articleAtIndex(position)

        newsPagerAdapter.mraidWebViewWrapperAtIndex(position)?.didAppear()

        toolbarScrollIndicator?.setCurrentStep(position)
        updateTitle(position)
        updateShareButtonVisibility()
        updatePaywall()

        currentArticle?.apply {
            // A page showing the meter overlay is only logged as reached. The full page view waits
            // until access is granted and then comes from newsPaywallDidChangeAccessState.
            paywallViewModelProvider.viewModel(this)?.let { viewModel ->
                if (viewModel.meterOverlayFile != null) {
                    eventListener.onNavigatedToPageWithOverlay(this)
                } else {
                    analyticsSendOnNavigatedToPage(this, position)
                }
            }

            previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(this.analyticsData)
        }

        // Every page after the first counts as in-article navigation, and any pending access
        // request from the previous page is dropped.
        navigationSource = PageViewEventListener.PageViewEventNavigationSource.ARTICLE
        analyticsRequestedAccessForArticle = null
    }

    override fun onPageDidDisappear(position: Int) {
        newsPagerAdapter.mraidWebViewWrapperAtIndex(position)?.didDisappear()
    }

    override fun onPan(percent: Float, fromPage: Int, toPage: Int) {
        // Rising percent is recorded as LEFT_SWIPE and falling percent as RIGHT_SWIPE. A percent
        // of 0 leaves the last gesture unchanged.
        if (percent > 0) {
            if (previousPercent < percent) {
                navigationGesture = Gesture.LEFT_SWIPE
            } else {
                navigationGesture = Gesture.RIGHT_SWIPE
            }
        }

        previousPercent = percent
        // invertedPercent is 1 - percent and remainingPercent comes back to percent. Example: with
        // percent 0.25, invertedPercent is 0.75 and remainingPercent is 0.25.
        val invertedPercent = 1 - percent
        val remainingPercent = 1 - invertedPercent
        // The leading case is fromPage -1 with any toPage other than 0. The trailing case is
        // toPage -1 with any fromPage other than the last page. In every other case the toolbar
        // stays at y 0.
        val isInsideArticleLeadingEdge = fromPage == -1 && toPage != 0
        val isInsideArticleTrailingEdge = toPage == -1 && fromPage != newsPagerAdapter.pageCount - 1
        val isInsideSwipingArea = !isInsideArticleLeadingEdge && !isInsideArticleTrailingEdge

        val nextPageToolbar = toolbarScrollIndicator
        when {
            // With toolbar height 100 and percent 0.25, y is -75, and the toolbar moves down to 0
            // as percent reaches 1.
            isInsideArticleLeadingEdge -> nextPageToolbar?.y = -(nextPageToolbar?.height!! * invertedPercent)
        }

        when {
            // Here y follows percent directly. With height 100 and percent 0.25, y is -25, and the
            // toolbar is fully hidden at percent 1.
            isInsideArticleTrailingEdge -> nextPageToolbar?.y = -(nextPageToolbar?.height!! * remainingPercent)
        }

        when {
            isInsideSwipingArea -> nextPageToolbar?.y = 0f
        }

        nextPageToolbar?.setScrollIndicatorProgress(percent, fromPage, toPage)
    }

    override fun dataSetUpdated() {
        // Does nothing until setupView has created both views. After a reload, the step count and
        // the current step are synced to the new page count.
        swiperView?.let { createdSwiperView ->
            toolbarScrollIndicator?.let { createdToolbarIndicator ->
                createdSwiperView.reloadData()
                createdToolbarIndicator.numSteps = newsPagerAdapter.pageCount
                createdToolbarIndicator.setCurrentStep(createdSwiperView.currentPageIndex)
            }
        }
    }

    override fun localPathFromLocalName(
        localName: String,
        articleUuid: String
    ): String {
        // Builds the local path of an asset inside the article's asset directory. If no directory
        // is found, the parent is null and java.io.File falls back to localName alone, so
        // absolutePath resolves it against the working directory.
        return File(
            newsFullArticlesProvider
                .feedAssetDirForArticle(UUID.fromString(articleUuid))
                ?.assetDirPathForArticle(articleUuid),
            localName
        ).absolutePath
    }

    override fun paywallViewModel(article: NewsArticle): ViewModel =
            paywallViewModelProvider.viewModel(article)

    override fun requestMeteredAccessToArticle(article: NewsArticle) {
        // Acts only while the article is still metered-accessible, so repeated taps after access
        // is granted do nothing.
        paywall?.apply {
            if (accessStateForArticle(article) == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL) {
                analyticsRequestedAccessForArticle = article
                val uuid = article.uuid()
                // The activity registers for this article's access-state changes before making the
                // request, so newsPaywallDidChangeAccessState can send the page view that was held
                // back.
                addArticleListener(this@NewsArticleActivity, uuid)
                requestMeteredAccessToArticle(article)

                val sectionIndex = newsFullArticlesProvider.articles.indexOf(article)

                // Unlike the feed launch in createIntent, this event reports the gesture that
                // reached the page instead of TAP.
                onArticlePaymeterConsumed(
                    article = article,
                    navigationSource = navigationSource,
                    gesture = navigationGesture,
                    section = sectionNameForPageIndex(sectionIndex, newsFullArticlesProvider),
                    remainingCount = numberOfRemainingFreeArticles,
                    consumedCount = numberOfUsedFreeArticles,
                    freeArticlesForPeriod = numberOfFreeArticlesForPeriod,
                    paymeterConsumed = paymeterConsumedByArticle(article)
                )
            }
        }
    }

    override fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: UUID) {
        updatePaywall()

        // The held-back page view is sent only if the changed article is the one requested and is
        // still on screen. Any other change just clears the pending request.
        analyticsRequestedAccessForArticle?.let { requestedArticle ->
            if (requestedArticle.uuid() == article) {
                if (currentArticle == requestedArticle) {
                    // Returns early if the swiper was never created, which also skips clearing the
                    // pending request below.
                    val swiperView = swiperView ?: return
                    analyticsSendOnNavigatedToPage(requestedArticle, swiperView.currentPageIndex)
                }
            }
        }

        analyticsRequestedAccessForArticle = null
    }

    override fun newsPaywallDidChangeState(newsPaywall: NewsPaywall) {
        updatePaywall()

        analyticsRequestedAccessForArticle = null
    }

    override fun onCloseButtonClicked() {
        // A presenter opened with the "paywall" context covers an article the user cannot read, so
        // closing it closes the whole article view as well. Other contexts only dispose
        // themselves, with true passed to dispose.
        val closeAllPresentedViews = (purchaseFlowViewPresenter?.initialContext == "paywall")
        purchaseFlowViewPresenter?.dispose(!closeAllPresentedViews)
        purchaseFlowViewPresenter = null

        if (closeAllPresentedViews) {
            closeSwiper()
        }
    }

    override fun onCloseViewRequest() {
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
    }

    override fun onResetMeterClicked() {
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
        // Disposes the presenter and then calls the paywall's debug_resetMeter.
        paywall?.debug_resetMeter()
    }

    override fun onStartPurchase(productIdentifier: String) {
        // Unknown product identifiers are ignored. Purchase errors are sent to the current
        // presenter, so it must be set before the purchase starts.
        val product = paywallIapContext.productForIdentifier(productIdentifier) ?: return
        paywallIapContext.setPurchaseErrorListener(purchaseFlowViewPresenter)
        purchaseManager?.purchase(product)
    }

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    override fun onSignInClicked() {
    }

    override fun onPaywallMeterSignIn() {
        // Requires both the sign-in HTML file and the overlay container. If either is missing, the
        // tap does nothing.
        val signInScreenFile = newsPaywallHtmlProvider.signInScreenFile ?: return
        val overlayContainer = overlayContainer ?: return

        purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
            newsPaywallHtmlProvider, signInScreenFile, overlayContainer, paywall, paywallIapContext, { articleAccess(currentArticle) } , "signin"
        ).apply {
            listener = this@NewsArticleActivity
            presentView(this@NewsArticleActivity.currentArticle)
        }
    }


    override fun onPaywallMeterSubscribe() {
        // Like the sign-in flow, but shows the paywall screen with the "purchase" context, which
        // onCloseButtonClicked treats as closable without closing the activity.
        val paywallScreenFile = newsPaywallHtmlProvider.paywallScreenFile ?: return
        val overlayContainer = overlayContainer ?: return

        purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
            newsPaywallHtmlProvider, paywallScreenFile, overlayContainer, paywall, paywallIapContext, { articleAccess(currentArticle) }, "purchase"
        ).apply {
            listener = this@NewsArticleActivity
            presentView(this@NewsArticleActivity.currentArticle)
        }
    }

    /**
     * Without a paywall, the meter counts are reported as 0 and paymeterConsumed as false.
     */
    private fun analyticsSendOnNavigatedToPage(article: NewsArticle, currentPageIndex: Int) {
        eventListener.onNavigatedToPage(
            article = article,
            navigationSource = navigationSource,
            gesture = navigationGesture,
            section = sectionNameForPageIndex(currentPageIndex, newsFullArticlesProvider),
            remainingCount = paywall?.numberOfRemainingFreeArticles ?: 0,
            consumedCount = paywall?.numberOfUsedFreeArticles ?: 0,
            freeArticlesForPeriod = paywall?.numberOfFreeArticlesForPeriod ?: 0,
            paymeterConsumed = paywall?.paymeterConsumedByArticle(article) ?: false
        )
    }

    private fun setupView() {
        setContentView(R.layout.m_news_swiper)

        // A missing display configuration is treated as a fatal setup error, and the activity
        // cannot show articles without it.
        val articlesDisplayConfigurationLocker =
            feedClientConfiguration.articlesDisplayConfiguration
                ?: throw IllegalStateException("articlesDisplayConfiguration is null")

        val swiperContainerLayout =
            findViewById<FrameLayout>(R.id.m_articles_swiperview_container)!!
        toolbarScrollIndicator =
                findViewById<ToolbarScrollIndicator>(R.id.m_articles_toolbar_scrollindicator)
        val createdToolbarScrollIndicator = toolbarScrollIndicator
        overlayContainer = findViewById<ViewGroup>(R.id.m_overlay_container)

        // The meter strip exists only when a paywall is configured. Its get-access button opens
        // the purchase flow and logs the tap for the current article.
        if (paywall != null) {
            val meterStripContainer = createdToolbarScrollIndicator?.findViewById(R.id.m_extra_content_container)
                    as FrameLayout?
            paywallMeterStripView = PaywallMeterStripView(
                this,
                articlesDisplayConfigurationLocker.paymeterBackgroundColor,
                articlesDisplayConfigurationLocker.paymeterTextColor
            )
            paywallMeterStripView?.setOnGetAccessClickListener(
                View.OnClickListener {
                    onPaywallMeterSubscribe()
                    currentArticle?.let { article ->
                        onPaymeterGetAccessTapped(article)
                    }
                }
            )
            meterStripContainer?.addView(paywallMeterStripView)
        }

        val layoutInflater = layoutInflater

        val mainContent =
            layoutInflater.inflate(
                R.layout.m_articles_top_bar_content, createdToolbarScrollIndicator, false
            )

        val topScrollBarContainer =
            createdToolbarScrollIndicator?.findViewById(R.id.m_top_scroll_bar_content)
                    as ViewGroup?
        topScrollBarContainer?.addView(mainContent)
        // Sets the initial step count. dataSetUpdated refreshes it when the article set changes.
        createdToolbarScrollIndicator?.numSteps = newsPagerAdapter.pageCount

        titleView =
                createdToolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_title) as TextView?
        val titleColor = articlesDisplayConfigurationLocker.articleBrowserForegroundColor
        titleView?.setTextColor(titleColor)

        val scrollIndicatorTintView =
            createdToolbarScrollIndicator?.findViewById<View>(R.id.m_scroll_indicator)
        val scrollIndicatorBackgroundView =
            createdToolbarScrollIndicator?.findViewById<View>(R.id.m_scroll_indicator_background)
        showArticleCounter = articlesDisplayConfigurationLocker.showArticleCounter

        scrollIndicatorTintView?.apply {
            setBackgroundColor(articlesDisplayConfigurationLocker.articleBrowserTintColor)
        }

        scrollIndicatorBackgroundView?.apply {
            setBackgroundColor(articlesDisplayConfigurationLocker.articleBrowserDividerColor)
        }

        // If the controller has no swiper view, setup stops here, so the close mode, share button
        // and start position are not configured.
        val swiper =
                swiperController?.swiperView ?: return

        swiperView = swiper

        val swiperLayout = LinearLayoutCompat.LayoutParams(-1, -1)
        swiper.layoutParams = swiperLayout
        configureCloseMode(articlesDisplayConfigurationLocker)

        shareArticleButton = createdToolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_share_article_button) as ImageButton?
        shareArticleButton?.setOnClickListener { shareCurrentArticle() }
        shareArticleButton?.setColorFilter(articlesDisplayConfigurationLocker.articleBrowserTintColor)

        swiperContainerLayout.addView(swiper)
        // Runs after the swiper is attached, so the first page shown is the source article.
        setStartPosition(swiper)
    }

    private fun configureCloseMode(
        articlesDisplayConfigurationLocker: NewsArticlesDisplayConfiguration
    ) {
        val toolbarContainer =
            toolbarScrollIndicator?.findViewById(R.id.m_articles_top_bar_container)
                    as LinearLayout?
        val closeButton =
            toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_close_button)
                    as Button?
        val buttonBack =
            toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_back_button)
                    as ImageButton?
        val textTitle =
            toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_title)
                    as TextView?

        if (articlesDisplayConfigurationLocker.articleCloseMode == ArticleCloseMode.CLOSE_BUTTON) {
            closeButton?.visibility = View.VISIBLE
            closeButton?.setOnClickListener { closeSwiper() }
            closeButton?.text = localeContext.getString(R.string.ui_close_button)
            closeButton?.setTextColor(articlesDisplayConfigurationLocker.articleBrowserTintColor)

            val padding = resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_title_left_padding)
            textTitle?.setPadding(padding, 0, 0, 0)

            buttonBack?.visibility = View.GONE
        } else {
            closeButton?.visibility = View.GONE

            buttonBack?.visibility = View.VISIBLE
            buttonBack?.setColorFilter(articlesDisplayConfigurationLocker.articleBrowserTintColor)
            textTitle?.setTextColor(articlesDisplayConfigurationLocker.articleBrowserTintColor)

            buttonBack?.setOnClickListener {
                closeSwiper()
            }

            textTitle?.setOnClickListener {
                closeSwiper()
            }

            val padding = resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_horizontal_padding)
            toolbarContainer?.setPadding(padding, 0, padding, 0)
        }
    }

    private fun closeSwiper() {
        // The close event and the front-tab update need a current article. Screen tracking and
        // finish() run in every case.
        currentArticle?.apply {
            val sectionIndex = newsFullArticlesProvider.articles.indexOf(this)

            onArticlesViewClosed(
                article = this,
                navigationSource = navigationSource,
                gesture = navigationGesture,
                section = sectionNameForPageIndex(sectionIndex, newsFullArticlesProvider),
                remainingCount = paywall?.numberOfRemainingFreeArticles ?: 0,
                consumedCount = paywall?.numberOfUsedFreeArticles ?: 0,
                freeArticlesForPeriod = paywall?.numberOfFreeArticlesForPeriod ?: 0,
                paymeterConsumed = paywall?.paymeterConsumedByArticle(this) ?: false
            )

            updateFrontTabTracker()
        }

        screenTracker.currentScreenChanged("CloseArticleSwiper")
        // Restores the section front's analytics data as the current screen data, since the user
        // returns to that front.
        previousAnalyticsDataTracker?.let {
            it.userDidNavigateToScreenWithAnalyticsData(it.currentSectionFrontAnalyticsData)
        }

        finish()
        overridePendingTransition(R.anim.m_fade_in, R.anim.m_slide_out_down)
    }

    private fun setToolbarAdditionalHeight(extraPixels: Int) {
        // The toolbar is the action bar height plus room for the meter strip. Passing 0 removes
        // the extra room.
        toolbarScrollIndicator?.layoutParams?.height = actionBarHeight(this) + extraPixels
    }

    private fun shareCurrentArticle() {
        val currentArticle = currentArticle ?: return
        val url = currentArticle.shareLinkUrl
        // Articles without a share link cannot be shared, which matches
        // updateShareButtonVisibility hiding the button for them.
        if (url.isNullOrEmpty()) { return }

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, currentArticle.title + " " + currentArticle.shareLinkUrl)
        onShareSheetOpen()

        // createChooser with an IntentSender exists from API 22 (LOLLIPOP_MR1) on. It lets
        // ArticleShareIntentReceiver be told which target was picked. Older versions open a plain
        // chooser.
        if (Build.VERSION_CODES.LOLLIPOP_MR1 <= Build.VERSION.SDK_INT) {
            val chooserReceiver = Intent(this, ArticleShareIntentReceiver::class.java)
            val pIntent = PendingIntent.getBroadcast(this, 0, chooserReceiver, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            startActivity(Intent.createChooser(shareIntent, null, pIntent.intentSender))
        } else {
            startActivity(Intent.createChooser(shareIntent, null))
        }
    }

    private fun updateShareButtonVisibility() {
        if (currentArticle?.shareLinkUrl.isNullOrEmpty()) {
            shareArticleButton?.visibility = View.GONE
        } else {
            shareArticleButton?.visibility = View.VISIBLE
        }
    }

    private fun updatePaywall() {
        val article = currentArticle ?: return
        // Runs on page changes and on paywall state changes. It shows the paywall screen if the
        // view model has one, updates the meter strip and lets the adapter adjust its pages.
        val viewModel = paywallViewModelProvider.viewModel(article)

        updatePaywallScreen(viewModel.paywallFile, article)
        updateMeterStrip(viewModel.meterStripText, viewModel.meterStripGetAccessText)

        newsPagerAdapter.modifyViewsIfNeededByPaywall()
    }

    private fun updatePaywallScreen(paywallFile: File?, article: NewsArticle) {
        val overlayContainer = overlayContainer ?: return
        if (paywallFile != null) {
            // The access lambda captures the article passed in, not currentArticle, so it stays
            // bound to the page that triggered the paywall.
            purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
                newsPaywallHtmlProvider, paywallFile, overlayContainer, paywall, paywallIapContext, { articleAccess(article) }, "paywall"
            ).apply {
                listener = this@NewsArticleActivity
                presentView(this@NewsArticleActivity.currentArticle)
            }
        }
    }

    private fun articleAccess(article: NewsArticle?): String {
        // Falls back to "unknown" when there is no paywall or it returns no state for the article,
        // including a null article.
        var access = "unknown"
        paywall?.apply {
            this.accessHtmlContextStateForArticle(article)?.let { access = it }
        }
        return access
    }

    private fun updateMeterStrip(text: String?, getAccess: String?) {

        // A null strip text collapses the toolbar to the plain action bar height. Get-access text
        // defaults to "".
        if (text != null) {
            val meterStripHeight =
                resources.getDimensionPixelSize(R.dimen.m_paywall_meter_strip_height)
            setToolbarAdditionalHeight(meterStripHeight)

            paywallMeterStripView?.let {
                it.text = text
                it.getAccessText = getAccess ?: ""
            }
        } else {
            setToolbarAdditionalHeight(0)
        }
    }

    private fun articleAtIndex(position: Int): NewsArticle? {
        val articles = newsFullArticlesProvider.articles

        // Out-of-range positions, such as -1 from the swiper edge callbacks, give null.
        return if (position in 0 until articles.size) {
            articles[position]
        } else {
            null
        }
    }

    private fun setStartPosition(swiper: SwiperView) {
        val articleId = UUID.fromString(intent.getStringExtra(SOURCE_ARTICLE_ID))
        val articleList =
            newsFullArticlesProvider.articles
        // indexOfFirst gives -1 if the source article was filtered out of the list, and that value
        // is passed to both the indicator and the swiper.
        val startPosition =
            articleList.indexOfFirst { it.uuid() == articleId }

        toolbarScrollIndicator?.setCurrentStep(startPosition)
        swiper.setCurrentPageIndex(startPosition, false)
    }

    private fun photoGalleryFromUrl(url: String, article: NewsArticle): List<NewsPhoto>? {
        // Returns the first gallery containing a photo that matches the URL, or null when the
        // article has no galleries or none match.
        article.photoGalleries?.let {
            for (list in it) {
                val pictureUrlInArticle = list.find { picture ->
                    picture.matchesUrl(url)
                }

                if (pictureUrlInArticle != null) {
                    return list
                }
            }
        }

        return null
    }

    private fun openGallery(
        urls: List<NewsPhoto>,
        initialIndex: Int,
        article: NewsArticle
    ) {
        // Offline, only photos with a localName are kept, since the others cannot be loaded.
        val photos = if (networkStateProvider.isInternetConnectionAvailable) {
            urls
        } else {
            urls.fold(ArrayList<NewsPhoto>()) { toArray, photoItem ->
                photoItem.localName?.let {
                    toArray.add(photoItem)
                }
                toArray
            }
        }

        if (photos.isNotEmpty()) {
            val articleIndex = newsFullArticlesProvider.articles.indexOf(article)
            val fragment = PhotoGalleryFragment.newInstance(
                ArrayList(photos),
                maxOf(0, urls.getOrNull(initialIndex)?.let { photos.indexOf(it) } ?: 0),
                article,
                sectionNameForPageIndex(articleIndex, newsFullArticlesProvider),
                "article"
            )

            // Added to the overlay container with a back-stack entry, so Back removes the gallery
            // before it can close the activity.
            supportFragmentManager.beginTransaction()
                    .add(R.id.m_overlay_container, fragment, "photo_gallery")
                    .addToBackStack("Photo Gallery")
                    .commit()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateTitle(position: Int) {
        val title = titleFromSection(position, newsFullArticlesProvider)
        // The counter is used when configured or when no section title matches. Example: position
        // 2 of 10 pages shows "3 / 10".
        if (showArticleCounter || title == null) {
            titleView?.text = "${position + 1} / ${newsPagerAdapter.pageCount}"
        } else {
            titleView?.text = title
        }
    }

    private fun startLoadingGalleryPhotos(article: NewsArticle) {
        // Requests both the photos the HTML needs and the gallery photos, with empty completion
        // callbacks. Nothing happens if the article has no content provider.
        val articleContentProvider = newsFullArticlesProvider.articleContentProviderForArticle(
            article.uuid()
        )
        articleContentProvider?.downloadAssetsForArticle(
            article,
            NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML
        ) {}
        articleContentProvider?.downloadAssetsForArticle(article, NewsArticleAssetType.GALLERY_PHOTOS) {}
    }

    private fun updateFrontTabTracker() {
        val currentArticle = currentArticle ?: return
        // Both a current article and a tab id for it are required. Otherwise the front tab tracker
        // is left unchanged.
        val currentFrontIdentifier = newsFullArticlesProvider.tabIdForArticle(currentArticle) ?: return

        frontTabTracker.frontTabChangedToTab(currentFrontIdentifier)
    }
}
