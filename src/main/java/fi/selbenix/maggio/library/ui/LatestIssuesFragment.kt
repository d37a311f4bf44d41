/*
 * Shows a scrolling page with three cards: the latest issues of the main products, secondary
 * issues, and news headlines. onCreate reads the arguments packed by newInstance. It builds one
 * loader for the main product tags and one for the combined secondary tags, plus a news feed
 * provider and access checker when the feed config has a url. Loaders are resumed and refreshed in
 * onResume and paused in onPause. Their results arrive in onIssuesLoaded, which caches each list
 * and pushes it into the matching view if one exists, so onCreateView can replay the cache. The
 * progress receiver is registered only while resumed and gets this fragment, which maps issue uris
 * to cells through getIssueViewHolder.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.loader.DatabaseIssueUtils
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.LatestIssuesLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleActivity
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoaderFactory
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.view.HeadlinesView
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import fi.selbenix.maggio.library.ui.view.LatestIssuesView
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.ProgressChangeHandler
import java.util.Date

private const val KEY_POSITION = "position"
private const val KEY_MAIN_PRODUCT_IDS = "main_product_ids"
private const val KEY_SECONDARY_PRODUCT_IDS = "secondary_product_ids"
private const val KEY_PUBLISH_DATE_SECONDARY_PRODUCT_IDS = "publish_date_additional_secondary_product_tags"
private const val KEY_PUBLISH_DATE_TIMEZONE = "publish_date_timezone"
private const val KEY_NEWS_FEED_CONFIGURATION = "news_feed_configuration"
private const val ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS = "all_access_entitlement_product_tags"
private const val LATEST_ISSUES_LOADER_ID = 1
private const val SECONDARY_ISSUES_LOADER_ID = 2

class LatestIssuesFragment : Fragment(), IssueLoader.IssueLoaderListener, NewsFeedProvider.NewsFeedUpdateListener,
    ScrollableFragment, TabConfigEquality, HeadlinesView.Listener,
    IssueViewHolderProvider, LatestIssuesView.Listener {

    /**
     * These are all assigned in onCreate; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userProfile: UserProfile
    private lateinit var latestIssuesLoader: LatestIssuesLoader
    private lateinit var secondaryIssuesLoader: MultiProductLoader
    private lateinit var mainProducts: Array<String>
    private var secondaryProducts: Array<String>? = null
    private var publishDateAdditionalSecondaryProducts: Array<String>? = null
    private var publishDateTimezone: String? = null
    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * The cached lists outlive the views, so a recreated view shows the last results before the
     * loaders report again.
     */
    private var mainIssues: List<DatabaseIssue>? = null
    private var mainIssuesView: LatestIssuesView? = null
    private var secondaryIssues: List<DatabaseIssue>? = null
    private var secondaryIssuesView: LatestIssuesView? = null
    private var headlinesView: HeadlinesView? = null

    private var callbacks: IssueCallbacks? = null
    private var signInCallbacks: SignInCallbacks? = null
    private var position: Int = 0

    private var scrollView: ScrollView? = null
    private var mainProductsCardView: View? = null
    private var secondaryProductsCardView: View? = null
    private var newsCardView: View? = null
    private var newsFeedConfiguration: NewsFeedClientConfiguration? = null
    private var newsFeedProvider: NewsFeedProvider? = null
    private var newsFeedFrontImageLoaderFactory: NewsFeedFrontImageLoaderFactory? = null
    private var newsAccess: NewsAccess? = null
    /**
     * Both values are read from global holders when the object is constructed, so those holders
     * must be filled before the fragment is instantiated.
     */
    private val localeContext: LocaleContext
    // Update the view when progress changes
    private val progressChangeReceiver = ProgressChangeHandler(this)

    private val newsPaywall: NewsPaywall?

    init {
        this.localeContext = LocaleContextHolder.INSTANCE.localeContext
        this.newsPaywall = NewsPaywallHolder.paywall
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be created with arguments, as newInstance does, and main product ids
        // are required; without them the !! throws.
        val arguments = this.arguments!!
        val context = this.context!!
        this.userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("UserProfile returned null")
        this.mainProducts = arguments.getStringArray(LatestIssuesFragment.MAIN_PRODUCT_IDS)!!
        this.secondaryProducts = arguments.getStringArray(LatestIssuesFragment.SECONDARY_PRODUCT_IDS)
        this.publishDateAdditionalSecondaryProducts = arguments.getStringArray(LatestIssuesFragment.PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCT_TAGS)
        this.publishDateTimezone = arguments.getString(LatestIssuesFragment.PUBLISH_DATE_TIMEZONE)
        this.newsFeedConfiguration = arguments.getParcelable(LatestIssuesFragment.NEWS_FEED_CONFIGURATION)
        val url = newsFeedConfiguration?.url
        // Free full article access defaults to true when there is no config or its flag is null.
        val allowsFreeFullArticleAccess = newsFeedConfiguration?.freeFullArticleAccess ?: true
        // News access and the feed provider exist only when a feed url is configured; every later
        // use of them is null-safe.
        if (url != null) {
            val allAccessEntitlementProductTags = arguments.getStringArray(LatestIssuesFragment.ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS)
            this.newsAccess = NewsAccess(allowsFreeFullArticleAccess, allAccessEntitlementProductTags, context, this, this.getLoaderManager(), MultiEntitlementsProviderHolder.getMultiEntitlementsProvider())
            this.newsFeedProvider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(url)
            this.newsFeedFrontImageLoaderFactory = NewsFeedProviderFactoryHolder.factory?.imageLoaderFactory(url)
            // This listener registration is paired with removeListener in onDestroy.
            this.newsFeedProvider?.addListener(this)
        }
        this.position = arguments.getInt(LatestIssuesFragment.POSITION, -1)
        // Loader ids: 1 for the main issues, 2 for the secondary issues
        this.latestIssuesLoader = LatestIssuesLoader(context, this, this.loaderManager, this.mainProducts, 1)
        this.latestIssuesLoader.setListener(this)
        // Null arrays count as empty. For example, ["a"] and ["b","c"] give ["a","b","c"]. One
        // loader fetches both groups, and onIssuesLoaded filters the result afterwards.
        val allSecondaryProducts = (this.secondaryProducts ?: emptyArray()) +
                (this.publishDateAdditionalSecondaryProducts ?: emptyArray())
        this.secondaryIssuesLoader = MultiProductLoader(context, this, this.loaderManager, allSecondaryProducts, 2)
        this.secondaryIssuesLoader.setListener(this)
        this.broadcastManager = LocalBroadcastManager.getInstance(this.activity!!)
    }

    override fun onResume() {
        super.onResume()
        // Registration here must stay paired with the unregister in onPause; registering twice
        // without it would deliver each broadcast twice.
        broadcastManager.registerReceiver(progressChangeReceiver, ProgressChangeHandler.progressFilter)
        this.latestIssuesLoader.resume()
        this.secondaryIssuesLoader.resume()
        // Refreshing on every resume picks up changes made while the fragment was paused.
        this.latestIssuesLoader.refresh()
        this.secondaryIssuesLoader.refresh()
        this.newsAccess?.refresh()
    }

    override fun onPause() {
        super.onPause()
        broadcastManager.unregisterReceiver(progressChangeReceiver)
        this.latestIssuesLoader.pause()
        this.secondaryIssuesLoader.pause()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The check runs against the host activity, not the context passed in. It must implement
        // both callback interfaces, and the exception message names the activity.
        if (activity !is IssueCallbacks) {
            throw IllegalStateException("".plus(activity).plus(" does not implement ").plus(IssueCallbacks::class.java))
        } else if (activity !is SignInCallbacks) {
            throw IllegalStateException("".plus(activity).plus(" does not implement ").plus(SignInCallbacks::class.java))
        }
        this.callbacks = activity as IssueCallbacks
        this.signInCallbacks = activity as SignInCallbacks
    }

    override fun onDetach() {
        super.onDetach()
        // With callbacks cleared, onIssueClicked ignores clicks that arrive after detach.
        this.callbacks = null
    }

    override fun onDestroy() {
        this.newsFeedProvider?.removeListener(this)
        super.onDestroy()
    }

    override fun getPosition(): Int {
        return this.position
    }

    /**
     * A tab configuration matches when its main product tags equal this fragment's main products.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        // Arrays are turned into lists so that equality compares elements rather than identity.
        // Null main tags never match.
        return tabConfiguration.mainProductTags != null &&
                tabConfiguration.mainProductTags?.toList() ==
                this.arguments?.getStringArray(LatestIssuesFragment.MAIN_PRODUCT_IDS)?.toList()
    }

    /**
     * Becoming visible triggers a feed update; onCreateView makes the same choice between update
     * and preload.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            this.newsFeedProvider?.update()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.m_fragment_latest_issues, container, false) as ScrollView
        this.scrollView = view
        val colors = this.userProfile.uiConfiguration.colorsConfiguration
        this.mainProductsCardView = view.findViewById(R.id.main_issues_card_view)
        this.secondaryProductsCardView = view.findViewById(R.id.secondary_issues_card_view)

        // With no secondary tags of either kind the card starts hidden; onIssuesLoaded later shows
        // or hides it by result count.
        if (!secondaryProductsAvailable()) {
            secondaryProductsCardView!!.visibility = View.GONE
        }

        // From Lollipop on, drawable backgrounds from the colors config are used; older versions
        // get solid colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainProductsCardView!!.background = colors.mainLatestIssuesBackground
            secondaryProductsCardView!!.background = colors.secondaryLatestIssuesBackground
        } else {
            mainProductsCardView!!.setBackgroundColor(colors.mainLatestIssuesSolidBackgroundColor)
            secondaryProductsCardView!!.setBackgroundColor(colors.secondaryLatestIssuesSolidBackgroundColor)
        }
        val secondaryProductsTitle = view.findViewById<TextView>(R.id.secondary_issues_title)!!
        secondaryProductsTitle.text = this.localeContext.getString(R.string.ui_latest_issues_supplements_title)
        secondaryProductsTitle.setTextColor(colors.secondaryLatestIssuesTitleColor)

        val newsTitle = view.findViewById<TextView>(R.id.news_title)!!
        newsTitle.text = this.localeContext.getString(R.string.ui_latest_issues_news_title)
        newsTitle.setTextColor(colors.latestIssuesNewsTitleColor)

        mainIssuesView = view.findViewById(R.id.main_issues_view)
        mainIssuesView?.setGravity(Gravity.CENTER_HORIZONTAL)
        // This replays cached results, or null if the loaders have not delivered yet.
        mainIssuesView?.setIssues(this.mainIssues)
        mainIssuesView?.setListener(this)
        mainIssuesView?.setIssuesTitleColor(colors.mainLatestIssuesIssueTitleColor)

        secondaryIssuesView = view.findViewById(R.id.secondary_issues_view)
        secondaryIssuesView?.setGravity(Gravity.START)
        secondaryIssuesView?.setIssues(this.secondaryIssues)
        secondaryIssuesView?.setListener(this)
        secondaryIssuesView?.setIssuesTitleColor(colors.secondaryLatestIssuesIssueTitleColor)

        // Different priority pairs are passed depending on whether a news feed url is configured.
        if (newsFeedConfiguration?.url != null) {
            mainIssuesView?.setLayoutPriority(0)
            secondaryIssuesView?.setLayoutPriority(1)
        } else {
            mainIssuesView?.setLayoutPriority(2)
            secondaryIssuesView?.setLayoutPriority(3)
        }

        this.newsCardView = view.findViewById(R.id.news_card_view)
        // The news card stays hidden until onNewsFeedUpdated receives a feed with at least one
        // article.
        this.newsCardView!!.visibility = View.GONE

        this.headlinesView = view.findViewById(R.id.headlines_view)
        this.headlinesView?.setListener(this)
        newsFeedFrontImageLoaderFactory?.let { this.headlinesView?.setImageLoaderFactory(it) }

        // Refreshing here gives the freshly created views data even if results arrived before they
        // existed.
        latestIssuesLoader.refresh()
        secondaryIssuesLoader.refresh()

        // A visible page fetches the feed now; a hidden one only preloads it.
        if (this.userVisibleHint) {
            this.newsFeedProvider?.update()
        } else {
            this.newsFeedProvider?.preload()
        }

        return view
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<DatabaseIssue>) {
        // Loaders are matched by identity, and any loader other than the main one is treated as
        // the secondary loader.
        if (loader === this.latestIssuesLoader) {
            this.mainIssues = issues
            mainIssuesView?.setIssues(this.mainIssues)
        } else {
            val publishDateAdditionalSecondaryProducts = this.publishDateAdditionalSecondaryProducts
            val publishDateTimezone = this.publishDateTimezone
            // If not filtering using additional secondary product tags, don't filter using publication date.
            this.secondaryIssues = if (publishDateAdditionalSecondaryProducts != null && publishDateTimezone != null) {
                DatabaseIssueUtils.filterIssuesByTagOrDate(issues, publishDateAdditionalSecondaryProducts, publishDateTimezone, Date())
            } else {
                issues
            }

            // isEmpty() != false is true for both a null list and an empty one, and either hides
            // the card.
            if (secondaryIssues?.isEmpty() != false) {
                secondaryProductsCardView?.visibility = View.GONE
            } else {
                secondaryProductsCardView?.visibility = View.VISIBLE
            }

            secondaryIssuesView?.setIssues(this.secondaryIssues)
        }
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // A feed without articles leaves the card in its current state; it does not hide it again.
        if (newsCardView != null && responseContainsArticles(feed)) {
            newsCardView?.visibility = View.VISIBLE
            headlinesView?.setArticles(feed?.articles ?: emptyArray())
        }
    }

    override fun onIssueClicked(issue: DatabaseIssue, coverView: View) {
        if (callbacks != null) {
            callbacks?.onIssueSelected(issue, coverView)
        }
    }

    /**
     * The main view is searched first, then the secondary view. The result is null when neither
     * holds a cell for the uri.
     */
    override fun getIssueViewHolder(issueUri: Uri): IssueViewHolder? {
        var holder = mainIssuesView?.getIssueViewHolder(issueUri)
        if (holder != null) {
            return holder
        }
        return secondaryIssuesView?.getIssueViewHolder(issueUri)
    }

    /**
     * Each missing piece (activity, access, config, a successful update, articles or the article
     * at the index) ends the click silently. The index is read against the provider's last
     * successful update.
     */
    override fun onHeadlineClicked(index: Int) {
        val activity = activity ?: return
        val access = this.newsAccess ?: return
        val feedConfiguration = this.newsFeedConfiguration ?: return
        val latestUpdate = this.newsFeedProvider?.lastSuccessfulUpdate ?: return
        val articles = latestUpdate.articles ?: return
        val article = articles[index] ?: return

        NewsArticleActivity.startActivity(
                activity,
                access,
                userProfile,
                feedConfiguration,
                localeContext,
                signInCallbacks,
                PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                article,
                newsPaywall)
    }

    override fun resetScroll() {
        scrollView?.smoothScrollTo(0, 0)
    }

    private fun responseContainsArticles(feed: NewsFeed?): Boolean {
        // A null feed or null articles count as no articles.
        return feed?.articles?.isNotEmpty() ?: false
    }

    private fun secondaryProductsAvailable(): Boolean {
        return (secondaryProducts?.isNotEmpty() ?: false) ||
                (publishDateAdditionalSecondaryProducts?.isNotEmpty() ?: false)
    }

    companion object {

        private const val MAIN_PRODUCT_IDS = "main_product_ids"
        private const val SECONDARY_PRODUCT_IDS = "secondary_product_ids"
        private const val PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCT_TAGS = "publish_date_additional_secondary_product_tags"
        private const val PUBLISH_DATE_TIMEZONE = "publish_date_timezone"
        private const val NEWS_FEED_CONFIGURATION = "news_feed_configuration"
        private const val POSITION = "position"
        private const val ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS = "all_access_entitlement_product_tags"

        /**
         * Packs every parameter under the companion keys that onCreate reads back. Nullable arrays
         * and strings are stored as given, so onCreate sees null for them.
         */
        @JvmStatic
        fun newInstance(mainProducts: Array<String>, secondaryProductIds: Array<String>?, publishDateAdditionalSecondaryProductTags: Array<String>?, publishDateTimezone: String?, newsFeedConfiguration: NewsFeedClientConfiguration?, position: Int, allAccessEntitlementProductTags: Array<String>?): LatestIssuesFragment {

            val fragment = LatestIssuesFragment()
            val args = Bundle()
            args.putStringArray(LatestIssuesFragment.MAIN_PRODUCT_IDS, mainProducts)
            args.putStringArray(LatestIssuesFragment.SECONDARY_PRODUCT_IDS, secondaryProductIds)
            args.putStringArray(LatestIssuesFragment.PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCT_TAGS, publishDateAdditionalSecondaryProductTags)
            args.putString(LatestIssuesFragment.PUBLISH_DATE_TIMEZONE, publishDateTimezone)
            args.putInt(LatestIssuesFragment.POSITION, position)
            args.putParcelable(LatestIssuesFragment.NEWS_FEED_CONFIGURATION, newsFeedConfiguration)
            args.putStringArray(LatestIssuesFragment.ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS, allAccessEntitlementProductTags)
            fragment.setArguments(args)
            return fragment
        }
    }
}
