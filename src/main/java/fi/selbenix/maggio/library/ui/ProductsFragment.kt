/*
 * Shows one tab of a library: a grid of issues for a set of product tags, topped by a header with
 * the latest issue and, when a news feed URL is configured, a block of news headlines. onCreate
 * reads the arguments and builds the header container, adapter and loader, and onCreateView
 * attaches them to the RecyclerView and starts the issue and news loads. Loaded issues are kept in
 * `issues`. While `waitForNews` is set, they are shown only after the first news callback, so
 * issues and headlines show up together. Taps on grid cells, the latest issue view and headlines
 * are passed on to the host activity's IssueCallbacks or SignInCallbacks, or used to open a news
 * article.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleActivity
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoaderFactory
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.HeadlinesView
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import fi.selbenix.maggio.library.ui.view.LatestIssueView
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer
import fi.selbenix.maggio.library.ui.view.LatestIssueViewInteractor
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.ProgressChangeHandler
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop
import fi.selbenix.richiekit.CommonIntentLauncher
import fi.selbenix.richiekit.IntSize

/**
 * Acts as the listener for the issue loader, the news provider, the headlines view and the latest
 * issue interactor, so all their callbacks arrive on this one object.
 */
class ProductsFragment : Fragment(), IssueLoader.IssueLoaderListener, NewsFeedProvider.NewsFeedUpdateListener, IssueViewDisplayer, ScrollableFragment, TabConfigEquality, HeadlinesView.Listener, IssueViewHolderProvider, LatestIssueViewInteractor.LatestIssueViewInteractionListener {
    private lateinit var issuesLoader: MultiProductLoader

    private lateinit var productTags: Array<String>
    private lateinit var userProfile: UserProfile
    private lateinit var issuesAdapter: IssuesAdapter
    private lateinit var latestIssueView: LatestIssueView
    private lateinit var latestIssueViewInteractor: LatestIssueViewInteractor
    private lateinit var latestIssueViewContainer: LatestIssueViewContainer

    /**
     * These three values are read from the holders once, when the fragment object is constructed.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val progressChangeReceiver = ProgressChangeHandler(this)
    private val newsPaywall = NewsPaywallHolder.paywall

    private var newsAccess: NewsAccess? = null
    private var newsFeedProvider: NewsFeedProvider? = null
    private var newsFeedConfiguration: NewsFeedClientConfiguration? = null
    private var headlinesView: HeadlinesView? = null
    /**
     * Set only when a news provider was created in onCreate; it holds back displayIssues until
     * onNewsFeedUpdated runs for the first time.
     */
    private var waitForNews: Boolean = false
    /**
     * Stays null until the loader reports for the first time; displayIssues treats null like an
     * empty list when it sets the empty text.
     */
    private var issues: List<DatabaseIssue>? = null
    private var pageIndex: Int = 0

    private var recyclerGridView: RecyclerView? = null
    private var emptyText: TextView? = null
    private var issueCallbacks: IssueCallbacks? = null
    private var layoutManager: DynamicColumnsGridLayoutManager? = null


    private var signInCallbacks: SignInCallbacks? = null
    private var broadcastManager: LocalBroadcastManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // These !! calls throw if the fragment was built without arguments; onCreate runs after
        // onAttach, so context and activity are set here.
        val arguments = arguments!!
        val context: Context = context!!
        val activity = activity!!

        userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("UserProfile returned null")
        productTags = arguments.getStringArray(KEY_PRODUCT_TAG)!!
        // Becomes -1 when the position argument is missing, and getPosition() reports that value.
        pageIndex = arguments.getInt(KEY_POSITION, -1)
        newsFeedConfiguration = arguments.getParcelable(KEY_NEWS_FEED_CONFIGURATION)

        // Inflate latest issue and previous issues header view.
        run {
            val interactor = LatestIssueViewInteractor(context)
            latestIssueViewInteractor = interactor
            interactor.interactionListener = this
            latestIssueView = LatestIssueView(context, interactor)

            val previousIssuesHeaderView = View.inflate(context, R.layout.m_recycler_grid_group_separator, null)
            val previousIssuesTitleView = previousIssuesHeaderView.findViewById<TextView>(R.id.m_group_separator_text)!!
            previousIssuesTitleView.text = localeContext.getString(R.string.ui_previous_issues_title)

            // Set up Headlines.
            val url = newsFeedConfiguration?.url
            // With no news configuration, full article access defaults to true.
            val freeFullArticleAccess = newsFeedConfiguration?.freeFullArticleAccess ?: true

            // A headlines block is built only when a feed URL is configured; otherwise
            // headlinesView, newsAccess and newsFeedProvider stay null and the container gets a
            // null news header.
            val newsHeaderView = if (url != null) {
                headlinesView = HeadlinesView(context)
                headlinesView?.setListener(this@ProductsFragment)

                val newsHeaderView = View.inflate(context, R.layout.m_recycler_grid_group_separator, null)
                val newsTitleView = newsHeaderView.findViewById<TextView>(R.id.m_group_separator_text)!!
                newsTitleView.text = localeContext.getString(R.string.ui_latest_issues_news_title)
                newsAccess = NewsAccess(freeFullArticleAccess, productTags, context, this@ProductsFragment, loaderManager, MultiEntitlementsProviderHolder.getMultiEntitlementsProvider())
                // If no factory is registered, the provider is null, so waitForNews stays false
                // and issues show without waiting for news.
                val newsFeedProvider = NewsFeedProviderFactoryHolder.factory?.let { factory: NewsFeedProviderFactory ->
                    factory.getNewsFeedProvider(url)
                }
                NewsFeedProviderFactoryHolder.factory?.imageLoaderFactory(url)?.let { imageLoaderFactory: NewsFeedFrontImageLoaderFactory ->
                    headlinesView?.setImageLoaderFactory(imageLoaderFactory)
                }
                // The listener is registered here and removed in onDestroy, so feed callbacks only
                // reach a fragment that is still alive.
                newsFeedProvider?.addListener(this@ProductsFragment)
                waitForNews = newsFeedProvider != null
                this.newsFeedProvider = newsFeedProvider
                newsHeaderView
            } else {
                null
            }
            latestIssueViewContainer = LatestIssueViewContainer(context, latestIssueView, previousIssuesHeaderView, headlinesView, newsHeaderView)
            // Progress broadcasts received while the fragment is resumed are passed to the latest
            // issue interactor.
            progressChangeReceiver.simpleListener = interactor
        }

        // Each grid cell tap is passed to onIssueClicked together with the tapped cell view.
        issuesAdapter = IssuesAdapter(context, latestIssueViewContainer, false) { view: View, issue: DatabaseIssue -> onIssueClicked(view, issue) }
        issuesLoader = MultiProductLoader(context, this@ProductsFragment, loaderManager, productTags, ISSUES_LOADER_ID)
        issuesLoader.setListener(this@ProductsFragment)

        broadcastManager = LocalBroadcastManager.getInstance(activity)
        // super.onCreate is called only after every lateinit field above has been set.
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.m_fragment_issues_recycler_grid, container, false)
        val context: Context = context!!

        recyclerGridView = view.findViewById<RecyclerView>(R.id.m_recycler_grid)!!.apply {
            addItemDecoration(SingleProductGridMarginDecoration(context))
            adapter = issuesAdapter
        }

        emptyText = view.findViewById<TextView>(android.R.id.empty)!!.apply { text = localeContext.getString(R.string.ui_issues_empty_text) }

        layoutManager = DynamicColumnsGridLayoutManager(context).also {
            // The latest issue header takes a full row (the whole span count), and every other
            // cell takes one column; if layoutManager is null, the span falls back to 1.
            it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val spanCount = if (issuesAdapter.isLatestIssueView(position)) layoutManager?.spanCount else 1
                    return spanCount ?: 1
                }
            }
        }

        recyclerGridView?.layoutManager = layoutManager
        // The first refresh runs once the adapter and layout manager are attached, so its results
        // have a view to fill.
        issuesLoader.refresh()

        // A visible tab fetches the news feed now, and a hidden tab only preloads it;
        // setUserVisibleHint runs the update later.
        if (userVisibleHint) {
            newsFeedProvider?.update()
        } else {
            newsFeedProvider?.preload()
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered only while the fragment is resumed, and onPause unregisters
        // it, so each register has a matching unregister.
        broadcastManager?.registerReceiver(progressChangeReceiver, ProgressChangeHandler.progressFilter)
        issuesLoader.resume()
        issuesLoader.refresh()
        newsAccess?.refresh()
    }

    override fun onPause() {
        super.onPause()
        broadcastManager?.unregisterReceiver(progressChangeReceiver)
        issuesLoader.pause()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The check is made on the host activity, not on the context parameter; a host that does
        // not implement both callback interfaces fails here with an exception.
        if (activity !is IssueCallbacks) {
            throw IllegalStateException(activity.toString() + " does not implement " + IssueCallbacks::class.java)
        }
        issueCallbacks = activity as IssueCallbacks

        if (activity !is SignInCallbacks) {
            throw IllegalStateException(activity.toString() + " does not implement " + SignInCallbacks::class.java)
        }
        signInCallbacks = activity as SignInCallbacks
    }

    override fun onDetach() {
        super.onDetach()
        // After detach these are null, so the later `?.` calls in issueSelectedCallback and
        // onSignIn do nothing.
        issueCallbacks = null
        signInCallbacks = null
    }

    override fun onDestroy() {
        // This removes the listeners added in onCreate, so the providers stop calling back into a
        // destroyed fragment.
        newsFeedProvider?.removeListener(this@ProductsFragment)
        // latestIssueViewInteractor is lateinit and set in onCreate, so it is always set before
        // onDestroy runs.
        latestIssueViewInteractor.dispose()
        super.onDestroy()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Only a change to visible starts a news update; hiding the tab does nothing more.
        if (isVisibleToUser) {
            newsFeedProvider?.update()
        }
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<DatabaseIssue>) {
        this.issues = issues
        // While news is pending, the list is only stored; onNewsFeedUpdated shows it later.
        if (!waitForNews) {
            displayIssues()
        }
    }

    private fun displayIssues() {
        // The empty text is hidden only for a non-null, non-empty list; null or empty makes it
        // visible.
        issues?.takeUnless { it.isEmpty() }?.also {
            emptyText?.visibility = View.GONE
        } ?: run {
            emptyText?.visibility = View.VISIBLE
        }

        if (issues == null) {
            return
        }

        // If the fragment is detached, the list stays stored but nothing is drawn.
        val context = context ?: return

        // The column width is set before the items are handed over, so the new items are laid out
        // at that width.
        val columnWidth = calculateMaximumColumnWidth(context, issues!!)
        layoutManager?.setMaxColumnWidth(columnWidth)
        issuesAdapter.setIssues(issues!!)
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        val headlinesView = headlinesView ?: return
        // A null feed, or one with null articles, clears the headlines with an empty array.
        val articles = feed?.articles ?: emptyArray()
        headlinesView.setArticles(articles)
        // The headlines block is shown only when the feed holds at least one article.
        val hasArticles = feed != null && feed.articles?.isNotEmpty() == true
        latestIssueViewContainer.setHeadlinesVisible(hasArticles)
        // Only the first callback while waiting triggers displayIssues. If news comes before
        // issues, displayIssues shows the empty text and returns, and the later onIssuesLoaded
        // shows the issues because the flag is now false.
        if (waitForNews) {
            waitForNews = false
            displayIssues()
        }
    }

    /**
     * The headline index is looked up in the provider's last successful feed; if any step gives
     * null, the tap is ignored.
     */
    override fun onHeadlineClicked(index: Int) {
        val activity = activity ?: return
        val newsAccess = newsAccess ?: return
        val newsFeedConfiguration = newsFeedConfiguration ?: return
        val newsFeedProvider = newsFeedProvider ?: return
        val feed = newsFeedProvider.lastSuccessfulUpdate ?: return
        val articles = feed.articles ?: return
        val article = articles[index] ?: return

        NewsArticleActivity.startActivity(activity, newsAccess, userProfile, newsFeedConfiguration, localeContext, signInCallbacks, PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT, article, newsPaywall)
    }

    override fun resetScroll() {
        scrollRecyclerViewToTop(recyclerGridView)
    }

    fun onIssueClicked(view: View, issue: DatabaseIssue) {
        // The tapped cell's cover image view is sent along with the issue to the activity.
        val imageView: ImageView = view.findViewById(R.id.m_image)!!
        issueSelectedCallback(issue, imageView)
    }

    override fun getIssueViewHolder(issueUri: Uri): IssueViewHolder? {
        val recyclerView = recyclerGridView ?: return null
        // Only children currently attached to the RecyclerView are searched, so an issue scrolled
        // off screen gives null.
        val childViews = (0 until recyclerView.childCount)
            .map { recyclerGridView?.getChildAt(it) }
        val issueViewHolders = childViews.map { v: View? ->
            recyclerGridView?.getChildViewHolder(v!!) as IssueViewHolder
        }

        return issueViewHolders.firstOrNull { issueUri == it.issueUri }
    }

    override fun onCoverClick(issue: DatabaseIssue?) {
        // The cover click, read or download, and detail actions of the latest issue view all
        // report the issue with that view's cover image.
        val imageView = latestIssueView.findViewById<ImageView>(R.id.m_image)!!
        issueSelectedCallback(issue, imageView)
    }

    override fun onReadOrDownloadIssue(issue: DatabaseIssue) {
        val imageView = latestIssueView.findViewById<ImageView>(R.id.m_image)!!
        issueSelectedCallback(issue, imageView)
    }

    override fun onSignIn(issue: DatabaseIssue) {
        issue ?: return
        signInCallbacks?.onSignIn(issue.uri)
    }

    override fun onShowDetail(issue: DatabaseIssue) {
        val imageView = latestIssueView.findViewById<ImageView>(R.id.m_image)!!
        issueSelectedCallback(issue, imageView)
    }

    /**
     * Does nothing when the fragment has no context.
     */
    override fun onOpenUrl(url: String) {
        val context = context ?: return
        CommonIntentLauncher.openUrl(url, context)
    }

    private fun issueSelectedCallback(issue: DatabaseIssue?, view: ImageView) {
        issueCallbacks?.onIssueSelected(issue, view)
    }

    override fun getPosition(): Int = pageIndex

    /**
     * contentEquals compares element by element in order, so ["a","b"] does not match ["b","a"].
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean = tabConfiguration.getProductTags().contentEquals(productTags)

    override fun scrollToDisplayIssue(uuid: String) {
        // Every match is scrolled to in turn, so if several issues share the guid, the last one
        // wins.
        issues?.forEachIndexed { index: Int, issue: DatabaseIssue ->
            if (issue.guid == uuid) {
                recyclerGridView?.scrollToPosition(index)
            }
        }
    }

    companion object {
        /**
         * The loader ID is passed to MultiProductLoader together with this fragment's
         * loaderManager.
         */
        private const val ISSUES_LOADER_ID = 0
        private const val KEY_POSITION = "position"
        private const val KEY_PRODUCT_TAG = "productTag"
        private const val KEY_NEWS_FEED_CONFIGURATION = "news_feed_configuration"
        /**
         * Caps how many issues go into the average column width.
         */
        private const val MAX_NUM_ISSUES = 24

        @JvmStatic
        fun newInstance(productTags: Array<String>, position: Int, newsFeedConfiguration: NewsFeedClientConfiguration?): ProductsFragment {
            val arguments = Bundle().apply {
                putStringArray(KEY_PRODUCT_TAG, productTags)
                putInt(KEY_POSITION, position)
                putParcelable(KEY_NEWS_FEED_CONFIGURATION, newsFeedConfiguration)
            }

            return ProductsFragment().apply { this.arguments = arguments }
        }

        @JvmStatic
        fun calculateMaximumColumnWidth(context: Context, issues: List<DatabaseIssue>): Int {
            var i = 0
            var widthPx = 0
            for (issue in issues) {
                // With i++ the loop stops once 24 issues have been added, which matches the minOf
                // divisor below.
                if (i++ >= MAX_NUM_ISSUES) { break }
                val width = maximumSizeForCoverThumbnail(context, issue.coverImageSize ?: IntSize(0, 0)).width
                widthPx += width
            }
            return (widthPx.toFloat() / minOf(MAX_NUM_ISSUES, issues.size)).toInt()
        }
    }
}
