/*
 * Shows one news feed as a pull-to-refresh grid with banner ads, a progress indicator and a
 * loading-failed message, and opens an article screen when a cell is tapped. newInstance puts the
 * page position and feed configuration into the arguments. onCreate reads them back, picks a feed
 * provider by the feed URL and builds NewsAccess. onCreateView builds the views and wires the
 * adapter, layout manager and decorations, and onActivityCreated starts a ViewModelUpdater that
 * pushes states into onViewModelUpdate. Page selection and the user-visible hint trigger feed
 * updates and switch banner ads on or off, so feedConfiguration must be set in onCreate before any
 * view is created.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.AdViewContainer
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.layouts.NewsListColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListLayoutManager
import fi.selbenix.maggio.library.news.layouts.NewsListMultiColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSingleColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSpacingItemDecoration
import fi.selbenix.maggio.library.news.layouts.NewsListSpanSizeLookup
import fi.selbenix.maggio.library.news.layouts.shouldUseSingleColumnLayout
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.news.styles.NewsListCellStyleFactory
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.displaySize
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop
import fi.selbenix.richiekit.Helpers

/**
 * The hosting activity must implement SignInCallbacks, which onAttach enforces, and the fragment
 * listens for refresh gestures, view-model updates and front-section page changes.
 */
class NewsFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, ViewModelUpdater.Listener,
        FrontSectionChangeNotifier.FrontSectionChangeNotifierListener, ScrollableFragment, TabConfigEquality {
    private lateinit var newsListContainer: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var loadingFailedView: TextView
    /**
     * Stays null when no image loader can be made for the feed URL, and in that case
     * onViewModelUpdate has nowhere to put feed content.
     */
    private var newsListAdapter: NewsListAdapter? = null
    private val newsFeedProviderFactoryHolder: NewsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder
    /**
     * Null when the holder has no factory; then refresh, feed updates and photo downloads do
     * nothing, and onActivityCreated creates no updater.
     */
    private var newsFeedProvider: NewsFeedProvider? = null
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val newsPaywall: NewsPaywall? = NewsPaywallHolder.paywall
    private lateinit var feedConfiguration: NewsFeedClientConfiguration
    private lateinit var userProfile: UserProfile
    private var viewModelUpdater: ViewModelUpdater? = null
    private var signInCallbacks: SignInCallbacks? = null
    /**
     * True only while this fragment's page is the selected front-section page, and it decides
     * whether banner ads are shown.
     */
    private var isActiveForTheUser = false
    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null
    /**
     * Page index taken from the arguments, or -1 when it is missing, which no real page index
     * matches.
     */
    private var position = 0
    private lateinit var newsAccess: NewsAccess

    override fun getPosition(): Int {
        return position
    }

    /**
     * Compares feed URLs only, so a tab with no feed URL never matches this fragment.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val url = tabConfiguration.newsFeedConfig?.url
        return url != null && url == feedConfiguration.url
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments!!
        // The arguments must come from newInstance, because a missing bundle or configuration
        // makes these lines throw.
        feedConfiguration = args.getParcelable<Parcelable>(KEY_NEWS_LIST_CONFIGURATION) as NewsFeedClientConfiguration
        val newsFeedProviderFactory = newsFeedProviderFactoryHolder.factory
        newsFeedProvider = newsFeedProviderFactory?.getNewsFeedProvider(feedConfiguration.url)
        position = args.getInt(KEY_POSITION, -1)
        val context = this.context!!
        userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("could not get userprofile")
        // The all-access product tags may be null, since newInstance accepts a null array; the
        // access state is refreshed again in each onResume.
        newsAccess = NewsAccess(feedConfiguration.freeFullArticleAccess,
                args.getStringArray(KEY_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS),
                context, this, loaderManager, MultiEntitlementsProviderHolder.getMultiEntitlementsProvider())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.m_fragment_news_list, container, false)
        newsListContainer = contentView.findViewById<SwipeRefreshLayout>(R.id.m_news_list_refresh_container)!!
        newsListContainer.setOnRefreshListener(this)
        recyclerView = contentView.findViewById<RecyclerView>(R.id.m_news_grid)!!
        progressBar = contentView.findViewById<ProgressBar>(R.id.m_news_progressbar)!!
        loadingFailedView = contentView.findViewById<TextView>(R.id.m_news_loading_failed)!!
        loadingFailedView.setText(localeContext.getString(R.string.ui_news_loading_failed_text))
        // A feed without a list display configuration cannot be laid out, so view creation fails
        // instead of showing an empty grid.
        val listDisplayConfig = feedConfiguration.listConfiguration?.listDisplayConfig
                ?: throw IllegalStateException("news list display configuration is null")
        configureRecyclerView(recyclerView, listDisplayConfig)
        contentView.setBackgroundColor(listDisplayConfig.listBackgroundColor)
        // Covers a fragment that is already marked visible when its view is created.
        // setUserVisibleHint may also have started an update earlier, so the feed update can be
        // requested twice.
        if (userVisibleHint) {
            didBecomeVisibleToUser()
        }
        // Registering and then reading currentPage catches a page that was selected before this
        // listener existed; onPageSelected changes state only on a transition, so a repeated call
        // does nothing.
        FrontSectionChangeNotifierHolder.getFrontSectionChangeNotifier().addListener(this)
        val currentPosition = FrontSectionChangeNotifierHolder.getFrontSectionChangeNotifier().currentPage
        if (currentPosition == position) {
            onPageSelected(position)
        }
        return contentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a feed provider no updater is created, so the progress and failure views keep
        // their layout defaults.
        val newsFeedProvider = this.newsFeedProvider ?: return
        // Ends any earlier updater before replacing it, so that two updaters never push states
        // into the same fragment.
        viewModelUpdater?.onDestroy()
        viewModelUpdater = ViewModelUpdater(newsFeedProvider, this, userVisibleHint)
    }

    override fun onDestroy() {
        viewModelUpdater?.onDestroy()
        FrontSectionChangeNotifierHolder.getFrontSectionChangeNotifier().removeListener(this)
        bannerAdViewProvider?.invalidate()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        newsAccess.refresh()
    }

    /**
     * Only becoming visible does any work; a hidden fragment keeps its content and does not stop
     * the provider.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            didBecomeVisibleToUser()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Checked at attach time so the later casts and the article screen can rely on the sign-in
        // callbacks being present.
        if (activity !is SignInCallbacks) {
            throw IllegalStateException(activity.toString() + " does not implement " + SignInCallbacks::class.java)
        }
        signInCallbacks = activity as SignInCallbacks
    }

    override fun resetScroll() {
        scrollRecyclerViewToTop(recyclerView)
    }

    private fun configureRecyclerView(recyclerView: RecyclerView, listDisplayConfig: NewsListDisplayConfiguration) {
        val context = this.context!!
        // Available space for ads is given in dp
        val availableWidthProvider = { Helpers.convertPixelsToDp(context, recyclerView.measuredWidth.toFloat()).toInt() }
        val availableHeightProvider = { Helpers.convertPixelsToDp(context, recyclerView.measuredHeight.toFloat()).toInt() }
        // Yields null when no ad registry is installed, so the banner provider then has no ad view
        // to show.
        val adViewProvider: (String, String) -> AdViewContainer? = { adProvider: String, adData: String ->
            AdViewProviderRegistryHolder.adViewProviderRegistry?.createAdView(adProvider,
                    adData, availableWidthProvider(), availableHeightProvider())
        }
        // configureRecyclerView runs on every view creation, so the previous banner provider is
        // invalidated before a new one takes its place.
        bannerAdViewProvider?.invalidate()
        bannerAdViewProvider = FrontSectionBannerAdViewProvider(context, adViewProvider)
        // Restores ad visibility when the view is rebuilt while this page is still the selected
        // one.
        if (isActiveForTheUser) {
            bannerAdViewProvider?.adsAreVisible = true
        }
        // The same layouter is passed to the adapter, layout manager, span lookup and decoration
        // so that all of them agree on the column arrangement.
        val useSingleColumnLayout = shouldUseSingleColumnLayout(context, listDisplayConfig)
        val columnLayouter: NewsListColumnLayouter = if (useSingleColumnLayout) NewsListSingleColumnLayouter(context,
                availableWidthProvider, listDisplayConfig
        ) else NewsListMultiColumnLayouter(context, availableWidthProvider, listDisplayConfig)
        val imageLoader = newsFeedProviderFactoryHolder.factory?.imageLoaderFactory(feedConfiguration.url)
        // With no image loader there is no adapter or layout manager, but the spacing decoration
        // and padding are still applied.
        if (imageLoader != null) {
            newsListAdapter = NewsListAdapter(context, NewsListCellStyleFactory(listDisplayConfig),
                    { newsArticle: NewsArticle -> onArticleClick(newsArticle) }, columnLayouter, imageLoader,
                    bannerAdViewProvider!!)
            recyclerView.setAdapter(newsListAdapter)
            val gridLayoutManager = NewsListLayoutManager(context, columnLayouter)
            gridLayoutManager.spanSizeLookup = NewsListSpanSizeLookup(newsListAdapter!!, columnLayouter)
            recyclerView.setLayoutManager(gridLayoutManager)
        }
        val itemDecoration = NewsListSpacingItemDecoration(columnLayouter, ResourcesCompat.getDrawable(resources,
                R.drawable.m_news_small_items_divider, null)!!)
        recyclerView.addItemDecoration(itemDecoration)
        if (useSingleColumnLayout) {
            // Side padding is computed from the display width and applied only when it is
            // positive; the top and bottom padding are kept as they are.
            val padding = NewsListSingleColumnLayouter.paddingInPixels(context, displaySize(context).width)
            if (padding > 0) {
                recyclerView.setPadding(padding, recyclerView.paddingTop, padding, recyclerView.paddingBottom)
            }
        }
    }

    /**
     * Each view-model flag maps to VISIBLE or INVISIBLE and never to GONE, so hidden views keep
     * their space in the layout; the swipe spinner follows the progress-bar flag.
     */
    override fun onViewModelUpdate(viewModel: ViewModel) {
        progressBar.setVisibility(if (viewModel.isProgressBarVisible) View.VISIBLE else View.INVISIBLE)
        loadingFailedView.setVisibility(if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE)
        newsListContainer.setVisibility(if (viewModel.isGridViewVisible) View.VISIBLE else View.INVISIBLE)
        newsListContainer.setRefreshing(viewModel.isProgressBarVisible)
        val newsFeed = viewModel.newsFeed
        if (newsFeed != null) {
            newsListAdapter?.setContentWithResponse(newsFeed)
            // Section-front photos are requested only when the fragment is both shown and hinted
            // visible, so background pages do not download them.
            if (isVisible && userVisibleHint) {
                downloadSectionFrontPhotosForUser()
            }
        }
    }

    private fun downloadSectionFrontPhotosForUser() {
        newsFeedProvider?.downloadSectionFrontPhotos(true)
    }

    override fun onRefresh() {
        startFeedUpdate()
    }

    /**
     * Called from both onCreateView and setUserVisibleHint, so it may run more than once while the
     * fragment is shown.
     */
    private fun didBecomeVisibleToUser() {
        startFeedUpdate()
        downloadSectionFrontPhotosForUser()
    }

    private fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    private fun onArticleClick(article: NewsArticle) {
        // A tap that arrives after the fragment has been detached is ignored.
        val activity = activity ?: return
        NewsArticleActivity.startActivity(activity, newsAccess, userProfile, feedConfiguration, localeContext, signInCallbacks,
                PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT, article, newsPaywall)
    }

    /**
     * For example, with position 2 and the page active, selecting page 3 turns it inactive and
     * hides the ads, selecting page 2 again turns it active and shows them, and selecting page 2
     * twice changes nothing the second time.
     */
    override fun onPageSelected(page: Int) {
        if (isActiveForTheUser && position != page) {
            isActiveForTheUser = false
            bannerAdViewProvider?.adsAreVisible = false
        } else if (!isActiveForTheUser && position == page) {
            isActiveForTheUser = true
            bannerAdViewProvider?.adsAreVisible = true
        }
    }

    companion object {
        private const val KEY_POSITION = "position"
        private const val KEY_NEWS_LIST_CONFIGURATION = "news_list_configuration"
        private const val KEY_GLOBALADSLOTIDENTIFIER = "global_ad_slot_identifier"
        private const val KEY_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS = "all_access_entitlement_product_tags"

        /**
         * Builds the argument bundle that onCreate reads back, and a null ad slot identifier or
         * null tag array is stored as null.
         */
        @JvmStatic
        fun newInstance(position: Int, newsFeedClientConfiguration: NewsFeedClientConfiguration, globalAdSlotIdentifier: String?,
                allAccessEntitlementProductTags: Array<String>?): NewsFragment {
            val arguments = Bundle()
            arguments.putInt(KEY_POSITION, position)
            arguments.putParcelable(KEY_NEWS_LIST_CONFIGURATION, newsFeedClientConfiguration)
            arguments.putString(KEY_GLOBALADSLOTIDENTIFIER, globalAdSlotIdentifier)
            arguments.putStringArray(KEY_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS, allAccessEntitlementProductTags)
            val fragment = NewsFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
