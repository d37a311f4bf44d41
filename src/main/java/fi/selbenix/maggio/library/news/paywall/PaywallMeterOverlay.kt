/*
 * Shows and maintains a metered-paywall overlay on top of an article WebView, driven by the view
 * model that paywallInfoProvider returns for each article. Each call to adjustViewsForPaywall sets
 * the article WebView's top margin and then either removes the overlay or finds or creates one
 * MraidWebViewWrapper in the container, reconfigures it and loads the overlay HTML file. The
 * viewModels map links each live wrapper to the model and article it was last loaded for. The
 * wrapper callbacks read that map to route page events and permission requests. Subscribe and
 * sign-in taps from the page go out through Listener.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.PaywallInfoProvider
import fi.selbenix.maggio.library.paywall.PaywallHtmlContext
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import fi.selbenix.maggio.library.util.actionBarHeight
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

import java.io.File

/**
 * This is used to manage article payer views as they change.
 *
 * It will configure the display of the article payer depending on the view model.
 * It should be notified by calling [adjustViewsForPaywall] as the article viewer is
 * changing loaded article and for as long as it is active.
 *
 * [adjustViewsForPaywall] checks for changes in the view model and may make updates to the views.
 */
class PaywallMeterOverlay(
    private val context: Context,
    private val globalParametersStoreFile: File,
    private val paywallInfoProvider: PaywallInfoProvider,
    private val listener: Listener,
    private val iapContext: PaywallIapContext,
    private val accessInformationProvider: () -> String,
) : PaywallJavascriptInterface.Listener {

    /**
     * Entries are added when an overlay is loaded and removed in removeMeterOverlay, so callbacks
     * from a discarded wrapper find no article and do nothing.
     */
    private val viewModels = mutableMapOf<MraidWebViewWrapper, Pair<ViewModel, NewsArticle>>()
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    /**
     * Construction fails with an exception when no user profile can be created.
     */
    private val userProfile: UserProfile = UserProfile.newInstance(context)
        ?: throw Exception("no userprofile")
    private val appdataNetworking: IAppdataNetworking = AppdataNetworkingHolder.INSTANCE.appdataNetworking
    /**
     * Stays null when the holder is not configured; onWebViewLoaded then passes an empty product
     * list to the page.
     */
    private val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider? =
        if (IapVerifyEntitlementsProviderHolder.isConfigured()) {
            IapVerifyEntitlementsProviderHolder.getIapVerifyEntitlementsProvider()
        } else {
            null
        }

    interface Listener {
        fun onPaywallMeterSignIn()
        fun onPaywallMeterSubscribe()
    }

    /**
     * Update the views according to the current inforamtion contained in the view
     * model that is created by the [paywallInfoProvider]
     */
    fun adjustViewsForPaywall(containerView: ViewGroup, webView: WebView, article: NewsArticle) {
        val viewModel: ViewModel = paywallInfoProvider.paywallViewModel(article)
        // PAYWALL and METER_STRIP are handled the same way, and any other state leaves the views
        // untouched.
        when (viewModel.state) {
            ViewModel.State.PAYWALL -> {
                addMarginForMeterStrip(webView)
                removeMeterOverlay(containerView)
            }
            ViewModel.State.METER_STRIP -> {
                addMarginForMeterStrip(webView)
                removeMeterOverlay(containerView)
            }
            ViewModel.State.METER_OVERLAY -> {
                addMarginForMeterStrip(webView)
                // Without an overlay file nothing is added, and an overlay left from an earlier
                // call stays in place.
                viewModel.meterOverlayFile?.also { file ->
                    val paywallWrapper = existingMeterOverlay(containerView)
                        ?: addPaywallMeterWebView(containerView)

                    val existing = viewModels[paywallWrapper]?.first

                    // Skips reconfiguring and reloading when the overlay already shows this
                    // article (same uuid) with an equal view model; any other change reloads the
                    // page.
                    if (viewModels[paywallWrapper]?.second?.uuid() == article.uuid() && existing == viewModel) {
                        return
                    } else {
                        viewModels[paywallWrapper] = Pair(viewModel, article)
                    }

                    // The webview may have being previously loaded for another overlay
                    // so we need to reconfigure it
                    configureWrapperForArticle(viewModel, paywallWrapper)

                    // The overlay HTML is loaded from the local file through a file URI.
                    val url = Uri.fromFile(file).toString()
                    paywallWrapper.webView.loadUrl(url)
                }
            }
            ViewModel.State.NONE -> {
                resetMarginForMeterStrip(webView)
                removeMeterOverlay(containerView)
            }
            else -> {}
        }
    }

    /**
     * For example, with a 40 px strip and a 56 px action bar the top margin becomes 96 px. The
     * cast requires the WebView to sit in a FrameLayout and throws otherwise.
     */
    private fun addMarginForMeterStrip(view: WebView) {
        val layoutParams = view.layoutParams as FrameLayout.LayoutParams
        val meterStripHeight = context.resources.getDimensionPixelSize(R.dimen.m_paywall_meter_strip_height)
        val actionBarHeight = fi.selbenix.maggio.library.util.actionBarHeight(context)
        layoutParams.topMargin = meterStripHeight + actionBarHeight
        view.layoutParams = layoutParams
    }

    /**
     * Drops the strip height and keeps room for the action bar only.
     */
    private fun resetMarginForMeterStrip(view: WebView) {
        val layoutParams = view.layoutParams as FrameLayout.LayoutParams
        layoutParams.topMargin = actionBarHeight(context)
        view.layoutParams = layoutParams
    }

    private fun removeMeterOverlay(containerView: ViewGroup) {
        val paywallWrapper = existingMeterOverlay(containerView)
        paywallWrapper?.also {
            // The view is detached and its map entry removed before disposal, so late callbacks
            // from this wrapper are ignored.
            containerView.removeView(it.webView)
            viewModels.remove(it)
            it.dispose()
        }
    }

    /**
     * Recognises the overlay by the wrapper stored as its view tag in addPaywallMeterWebView, and
     * returns the first such child.
     */
    private fun existingMeterOverlay(containerView: ViewGroup): MraidWebViewWrapper? {
        for (i in 0 until containerView.childCount) {
            val child = containerView.getChildAt(i)
            if (child.tag is MraidWebViewWrapper) {
                return child.tag as MraidWebViewWrapper
            }
        }

        return null
    }

    /** Create a new MraidWebViewWrapper and add it to the container */
    private fun addPaywallMeterWebView(containerView: ViewGroup): MraidWebViewWrapper {
        // The networking instance must also implement IUrlDownloadQueue, or this cast throws.
        val paywallWrapper = MraidWebViewWrapper(
            context,
            globalParametersStoreFile,
            (appdataNetworking as IUrlDownloadQueue)
        )
        val webView = paywallWrapper.webView
        webView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.setBackgroundColor(Color.TRANSPARENT)
        // The tag is how existingMeterOverlay finds this overlay again on later calls.
        webView.tag = paywallWrapper
        containerView.addView(webView)
        return paywallWrapper
    }

    @SuppressLint("AddJavascriptInterface")
    private fun configureWrapperForArticle(viewModel: ViewModel, wrapper: MraidWebViewWrapper) {
        // Page script reaches this class's PaywallJavascriptInterface.Listener methods under this
        // name. The listener set below captures this viewModel, which is why the wrapper is
        // reconfigured each time the model changes.
        wrapper.webView.addJavascriptInterface(PaywallJavascriptInterface(this), "RichieAndroidPaywallJSI")
        wrapper.setListener(object : MraidWebViewWrapper.Listener {
            override fun contentInterceptedByClient(url: String): Boolean {
                // URLs the page navigates to are matched against the purchase-flow callbacks:
                // subscribe and sign-in go to the outer Listener, and a permission request asks
                // the provider for metered access.
                when (PurchaseFlowWebViewCallbacks.onCallback(url)) {
                    PurchaseFlowWebViewCallbacks.Callback.SUBSCRIBE -> {
                        listener.onPaywallMeterSubscribe()
                    }
                    PurchaseFlowWebViewCallbacks.Callback.SIGN_IN -> {
                        listener.onPaywallMeterSignIn()
                    }
                    PurchaseFlowWebViewCallbacks.Callback.ASK_PERMISSION -> {
                        handlePaywallPermissionClick(wrapper)
                    }
                    else -> {}
                }
                // Every URL is reported as intercepted, including ones that match no callback.
                return true
            }

            override fun onConsoleMessage(message: String?) {}
            override fun onEventReceived(event: String?, payload: String?) {
                // Events are processed against the article stored for this wrapper and are dropped
                // once the wrapper has been removed from the map.
                val article = viewModels[wrapper]?.second ?: return
                webViewHttpEventProcessor.processEvent(event, payload, article)
            }
            override fun onHideCustomView() {}
            override fun onLinkClicked(url: String?) {}
            override fun onProgressChanged(view: WebView, progress: Int) {}
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {}
            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {}
            override fun onWebViewLoaded(isLocalMraid: Boolean) {
                // After each page load, the page context is filled with the free-story count from
                // the model captured at configuration time, the available products, access
                // information and the user profile.
                val freeStoriesLeft = viewModel.freeStoriesLeft
                val products = iapVerifyEntitlementsProvider?.getAllProducts() ?: listOf()
                PaywallHtmlContext.updateContext(
                    wrapper,
                    freeStoriesLeft,
                    products,
                    accessInformationProvider,
                    userProfile,
                    false,
                    iapContext
                )
            }
            // Returning null leaves every resource request to the WebView's normal loading.
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                return null
            }
            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
                return false
            }
        })
    }

    private fun handlePaywallPermissionClick(wrapper: MraidWebViewWrapper) {
        // The article comes from the map, not from the captured model, so the request targets the
        // article this overlay currently shows.
        val newsArticle = viewModels[wrapper]?.second ?: return
        paywallInfoProvider.requestMeteredAccessToArticle(newsArticle)
    }

    override fun onStartPurchase(productIdentifier: String) {
        // Not currently used
    }

    override fun onRestorePurchases() {
        // Not currently used
    }

    override fun onSignIn(email: String, userId: String, userToken: String) {
        // Not currently used
    }
}
