/*
 * Builds the ViewPager pages for a list of full news articles, each an MRAID web view wrapper in a
 * frame container, kept in pages by position. setArticlesProvider must come before any page is
 * made: it starts a NewsArticleHttpServer for the provider and reloads the pager. instantiateItem
 * starts asset downloads, then loads the article either from its external URL or as HTML with the
 * feed's CSS through the local server, and then applies the paywall meter overlay. Wrapper
 * callbacks route gallery photos, web links and full-screen custom views to WebViewListener, and
 * they retry failed loads. onDestroy disposes all pages, stops the server and shuts down the
 * executor, so it must be the last call.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.util.actionBarHeight
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.richiekit.UiThreadExecutor
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue
import java.util.concurrent.Executors

/**
 * Set as the tag of each page container.
 */
private const val WEB_VIEW_CONTAINER_TAG: Int = 1305937590

/**
 * Number of reloads after a failed load, so a page loads at most 4 times. The count lives on the
 * Page and starts again for each new page.
 */
private const val MAX_NUM_RETRIES_LOADING_HTML = 3

/**
 * One page per article of the articles provider, each a web view under the toolbar. The article
 * HTML is loaded at the article's folder on the local article server, which serves its assets.
 */
class NewsPagerAdapter(
    private val context: Context,
    private val webViewListener: WebViewListener,
    private val dataSetListener: DataSetListener,
    paywallIapContext: PaywallIapContext,
    currentAccessControlledByPaywall: () -> String,
    paywallInfoProvider: PaywallInfoProvider?,
    paywallMeterOverlayListener: PaywallMeterOverlay.Listener?
) : PagerAdapter() {

    interface DataSetListener {
        fun dataSetUpdated()
    }

    interface WebViewListener {
        /** True when the URL opened the gallery, so the web view must not open it. */
        fun photoGalleryUrlIntercepted(url: String, article: NewsArticle): Boolean
        fun onLinkClicked(url: String, article: NewsArticle)
        fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback)
        fun onHideCustomView()
    }

    private class Page(val article: NewsArticle, val container: FrameLayout, val wrapper: MraidWebViewWrapper) {
        /**
         * Failed loads retried so far for this page.
         */
        var retries = 0
    }

    private var articlesProvider: NewsFullArticlesProvider? = null
    private var server: NewsArticleHttpServer? = null
    /**
     * One thread shared by every server this adapter creates, until onDestroy shuts it down.
     */
    private val serverExecutor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Live pages by position. destroyItem removes an entry only when it still holds the page being
     * destroyed.
     */
    private val pages = mutableMapOf<Int, Page>()
    private val globalParametersStoreFile = Maggio.getGlobalParametersStoreFile(context)

    /** Only with a paywall are metered pages laid over with the meter overlay. */
    private val paywallMeterOverlay: PaywallMeterOverlay? =
        if (paywallInfoProvider != null && paywallMeterOverlayListener != null) {
            PaywallMeterOverlay(context, globalParametersStoreFile, paywallInfoProvider,
                paywallMeterOverlayListener, paywallIapContext, currentAccessControlledByPaywall)
        } else {
            null
        }

    /**
     * Zero until a provider is set.
     */
    val pageCount: Int
        get() = articlesProvider?.articles?.size ?: 0

    /**
     * Pages through the provider's articles, served by a new local article server.
     */
    fun setArticlesProvider(provider: NewsFullArticlesProvider) {
        // The old server stops before the new one starts. Pages made afterwards read the new
        // server's listeningPort.
        server?.stop()
        articlesProvider = provider
        server = NewsArticleHttpServer(
            provider,
            { NewsFeedProviderFactoryHolder.factory?.mraidFileProvider?.invoke() },
            serverExecutor,
            UiThreadExecutor.INSTANCE,
            0
        ).apply { start() }
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page against the new
        // provider.
        notifyDataSetChanged()
        dataSetListener.dataSetUpdated()
    }

    /**
     * Null for positions that are not currently instantiated.
     */
    fun mraidWebViewWrapperAtIndex(index: Int): MraidWebViewWrapper? = pages[index]?.wrapper

    fun modifyViewsIfNeededByPaywall() {
        // Applies the same overlay adjustment that instantiateItem makes, to every page now
        // instantiated. It does nothing without a paywall.
        pages.values.forEach { page ->
            paywallMeterOverlay?.adjustViewsForPaywall(page.container, page.wrapper.webView, page.article)
        }
    }

    fun onDestroy() {
        pages.values.forEach { it.wrapper.dispose() }
        pages.clear()
        server?.stop()
        server = null
        serverExecutor.shutdown()
    }

    override fun getCount(): Int = pageCount

    /**
     * Compares by identity against the container that instantiateItem added to the pager.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = (item as Page).container === view

    // Pages are built again after a reload, as the article at a position may have changed.
    override fun getItemPosition(item: Any): Int = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Requires setArticlesProvider first, because the !! throws otherwise.
        val article = articlesProvider!!.articles[position]
        val pageContainer = FrameLayout(context)
        pageContainer.tag = WEB_VIEW_CONTAINER_TAG
        val wrapper = MraidWebViewWrapper(context, globalParametersStoreFile,
            AppdataNetworkingHolder.INSTANCE.appdataNetworking as IUrlDownloadQueue)
        val webView = wrapper.webView
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The top margin keeps the web view's content below the toolbar.
        layoutParams.topMargin = actionBarHeight(context)
        webView.layoutParams = layoutParams
        pageContainer.addView(webView)

        val page = Page(article, pageContainer, wrapper)
        wrapper.setListener(listenerForPage(page))
        // Replaces any entry at this position; see destroyItem.
        pages[position] = page
        container.addView(pageContainer)

        val contentProvider = articlesProvider?.articleContentProviderForArticle(article.uuid())
        // Both downloads are started with empty callbacks, so the load below does not wait for
        // them.
        contentProvider?.downloadAssetsForArticle(article, NewsArticleAssetType.ASSETS) {}
        contentProvider?.downloadAssetsForArticle(article, NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML) {}
        // The CSS is read from the content provider. A missing provider gives null CSS, and the
        // HTML loads unstyled.
        loadContent(page, contentProvider?.cssForFullHtmlContent)
        paywallMeterOverlay?.adjustViewsForPaywall(pageContainer, webView, article)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val page = item as Page
        container.removeView(page.container)
        page.wrapper.dispose()
        // After a reload, a new page may already sit at this position, so only this same page is
        // removed.
        if (pages[position] === page) {
            pages.remove(position)
        }
    }

    private fun loadContent(page: Page, css: String?) {
        val article = page.article
        if (article.shouldBeLoadedFromExternalUrl()) {
            page.wrapper.url = article.contentExternalUrl
            page.wrapper.load()
        } else {
            // Without a server port, nothing is loaded.
            val port = server?.listeningPort ?: return
            page.wrapper.webView.loadDataWithBaseURL("http://localhost:$port/${article.uuid()}/",
                htmlWithCss(article.contentHTMLDocument ?: "", css), "text/html", "utf-8", null)
        }
    }

    /** The feed's CSS goes in a style element at the end of the head, or first without a head. */
    private fun htmlWithCss(html: String, css: String?): String {
        // Null or empty CSS returns the HTML untouched.
        if (css.isNullOrEmpty()) {
            return html
        }
        val style = "<style>$css</style>"
        val headEnd = html.indexOf("</head>", ignoreCase = true)
        // For example, "<html><HEAD></HEAD>" with css "p{}" gives
        // "<html><HEAD><style>p{}</style></HEAD>", because the match ignores case. HTML without a
        // head gets the style prepended.
        return if (headEnd >= 0) html.substring(0, headEnd) + style + html.substring(headEnd) else style + html
    }

    private fun listenerForPage(page: Page) = object : MraidWebViewWrapper.Listener {
        override fun skipOverrideUrlLoading(view: View, url: String): Boolean = false

        override fun onConsoleMessage(message: String?) {}

        override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
            // Each retry reloads with the CSS looked up again. After the limit, the failure is
            // left as it is.
            if (page.retries < MAX_NUM_RETRIES_LOADING_HTML) {
                page.retries++
                loadContent(page, articlesProvider?.articleContentProviderForArticle(page.article.uuid())?.cssForFullHtmlContent)
            }
        }

        override fun onWebViewLoaded(isLocalMraid: Boolean) {}

        override fun onEventReceived(command: String?, data: String?) {}

        // The wrapper opens these links itself.
        override fun onLinkClicked(url: String?) {}

        /** A gallery photo opens the gallery; any other web link goes to the listener to open. */
        override fun contentInterceptedByClient(url: String): Boolean {
            if (webViewListener.photoGalleryUrlIntercepted(url, page.article)) {
                return true
            }
            // Non-web schemes return false.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                webViewListener.onLinkClicked(url, page.article)
                return true
            }
            return false
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {}

        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = null

        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            webViewListener.onShowCustomView(view, callback)
        }

        override fun onHideCustomView() {
            webViewListener.onHideCustomView()
        }
    }
}
