/*
 * Shows the purchase flow page in a WebView wrapper that fills the container view, and carries the
 * user's actions between the page, the host and the entitlement providers. Link callbacks from the
 * page go to the host Listener, and calls from the page's JavaScript interface start sign-in,
 * purchase or restore. Each of those sets the state, registers this presenter for access updates,
 * and pushes fresh context into the page through PaywallHtmlContext. The current state decides how
 * each later access update is handled. Page updates only take effect between presentView and
 * dispose, because updateHtmlContext does nothing while no wrapper exists.
 */
package fi.selbenix.maggio.library.paywall

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.IssueAccess
import fi.selbenix.maggio.library.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.UserTokenGateway
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.util.toFileUrl
import fi.selbenix.maggio.reader.Maggio
import java.io.File

/**
 * PurchaseFlowViewPresenter handles displaying the purchase flow web page as well as user actions.
 */
class PurchaseFlowViewPresenter(
    private val htmlProvider: NewsPaywallHtmlProvider,
    private val initialHtml: File,
    private val containerView: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext?,
    private val accessInformationProvider: () -> String,
    val initialContext: String = "",
) : IssueAccessInformationProvider.Listener,
    PaywallIapContext.PurchaseErrorListener,
    PaywallJavascriptInterface.Listener {
    /**
     * Host callbacks; the first four are fired from intercepted page URLs, and onRestorePurchases
     * and onStartPurchase are forwarded from the JavaScript interface.
     */
    open interface Listener {
        open fun onCloseButtonClicked()
        open fun onCloseViewRequest()
        open fun onResetMeterClicked()
        open fun onSignInClicked()
        open fun onRestorePurchases()
        open fun onStartPurchase(productIdentifier: String)
    }

    var listener: Listener? = null

    /**
     * Records which user action is waiting for an access update; it picks the branch in
     * issueAccessInformationProviderDidUpdateAccessInformation, and only UNKNOWN lets a finished
     * page load push context.
     */
    enum class State {
        UNKNOWN,
        WAITING_FOR_SIGN_IN,
        PURCHASING,
        RESTORING,
    }

    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private val context = containerView.context
    private val globalParametersStoreFile = Maggio.getGlobalParametersStoreFile(context)
    private val entitlementsWorkerEntitlementsProvider = EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider()
    private val multiEntitlementsProvider = MultiEntitlementsProviderHolder.getMultiEntitlementsProvider()
    private val userTokenGateway = UserTokenGateway
    private val iapVerifyEntitlementsProvider = if (IapVerifyEntitlementsProviderHolder.isConfigured()) IapVerifyEntitlementsProviderHolder.getIapVerifyEntitlementsProvider() else null
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    /**
     * Construction fails with an exception when no user profile can be created.
     */
    private val userProfile = UserProfile.newInstance(containerView.context) ?: throw Exception("no userprofile")
    private val appdataNetworking: IAppdataNetworking = AppdataNetworkingHolder.INSTANCE.appdataNetworking
    private val screenTracker = ScreenTrackerHolder.screenTracker
    private val distEntitlementsProvider = DistEntitlementsProviderHolder.distEntitlementsProvider
    private var state: State = State.UNKNOWN
    /**
     * Snapshot of products kept locally, null until subscriptionProductsWithModifiedProduct first
     * runs; iapProducts() prefers it for products that verify does not report as purchased.
     */
    private var iapProducts: List<SimpleIapProduct>? = null

    init {
        // When the IAP context reports new product data, the page context is rebuilt with the
        // current product list.
        iapContext?.onUpdateIapProductsCallback = { updateHtmlContext() }
    }

    fun presentView(article: NewsArticle? = null) {
        // Already showing?
        if (containerView.childCount > 0) {
            return
        }

        screenTracker.currentScreenChanged("PurchaseFlowDisplayed")
        mraidWebViewWrapper = webView(initialHtml, article)
        mraidWebViewWrapper?.webView?.let {
            it.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            it.setBackgroundColor(Color.TRANSPARENT)
            containerView.addView(it)
        }
    }

    /**
     * Listener removal runs on all three providers whichever path registered it; the RESTORING
     * branch also calls this with true once full access is granted.
     */
    fun dispose(removeFromContainer: Boolean) {
        if (removeFromContainer) {
            containerView.removeView(mraidWebViewWrapper?.webView)
        }
        mraidWebViewWrapper?.dispose()
        mraidWebViewWrapper = null
        multiEntitlementsProvider.removeAccessInformationUpdatesListener(this)
        entitlementsWorkerEntitlementsProvider.removeAccessInformationUpdatesListener(this)
        iapVerifyEntitlementsProvider?.removeAccessInformationUpdatesListener(this)
        screenTracker.currentScreenChanged("PurchaseFlowClosed")
    }

    /**
     * Builds the wrapper, installs a listener that routes page URLs and events, and starts loading
     * the file before returning.
     */
    private fun webView(file: File, article: NewsArticle?): MraidWebViewWrapper {
        val mraidWebView = MraidWebViewWrapper(context, globalParametersStoreFile, appdataNetworking)
        mraidWebView.webView.apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.domStorageEnabled = true
        }
        mraidWebView.setListener(object : MraidWebViewWrapper.Listener {
            override fun skipOverrideUrlLoading(view: View, url: String): Boolean {
                return false
            }

            override fun shouldInterceptRequest(
                view: WebView,
                url: String,
            ): WebResourceResponse? {
                return null
            }

            override fun onWebViewLoadFailed(
                errorCode: Int,
                description: String?,
                failingUrl: String?,
            ) {
            }

            // Returning true consumes the URL; false leaves it to the wrapper's own handling.
            override fun contentInterceptedByClient(url: String): Boolean {
                return when (PurchaseFlowWebViewCallbacks.onCallback(url)) {
                    PurchaseFlowWebViewCallbacks.Callback.RETURN_TO_FRONT_PAGE -> {
                        listener?.onCloseButtonClicked()
                        true
                    }
                    PurchaseFlowWebViewCallbacks.Callback.CLOSE_VIEW -> {
                        listener?.onCloseViewRequest()
                        true
                    }
                    PurchaseFlowWebViewCallbacks.Callback.RESET_METER -> {
                        listener?.onResetMeterClicked()
                        true
                    }
                    PurchaseFlowWebViewCallbacks.Callback.SIGN_IN -> {
                        listener?.onSignInClicked()
                        // The sign-in page loads into the same WebView, so the JavaScript
                        // interface is added again for it.
                        loadSignInScreen()
                        true
                    }
                    else -> false
                }
            }

            override fun onEventReceived(
                event: String?,
                data: String?,
            ) {
                webViewHttpEventProcessor.processEvent(event, data, article)
            }

            // The page needs its context after each load, but only while no action is in progress,
            // so a load during a purchase or restore leaves the page as it is.
            override fun onWebViewLoaded(isLocalMraid: Boolean) {
                when (state) {
                    State.UNKNOWN -> updateHtmlContext()
                    else -> {
                    }
                }
            }

            override fun onShowCustomView(
                view: View,
                callback: WebChromeClient.CustomViewCallback,
            ) {
            }

            override fun onHideCustomView() {
            }

            override fun onConsoleMessage(message: String?) {
            }

            override fun onLinkClicked(url: String?) {
            }

            override fun onProgressChanged(
                view: WebView,
                progress: Int,
            ) {
            }
        })
        loadHtmlFile(mraidWebView, file)
        return mraidWebView
    }

    /**
     * Does nothing when no wrapper exists; the default products come from iapProducts() at call
     * time, and a missing paywall reports zero free articles left.
     */
    private fun updateHtmlContext(
        products: List<SimpleIapProduct> = iapProducts(),
        userRestoreNecessary: Boolean = false,
    ) {
        mraidWebViewWrapper?.let {
            PaywallHtmlContext.updateContext(
                mraidWebViewWrapper = it,
                freeArticlesLeft = paywall?.numberOfRemainingFreeArticles ?: 0,
                subscriptionProducts = products,
                accessInformationProvider = accessInformationProvider,
                userProfile = userProfile,
                restoring = userRestoreNecessary,
                iapContext = iapContext,
            )
        }
    }

    private fun loadSignInScreen() = loadHtmlFile(mraidWebViewWrapper, htmlProvider.signInScreenFile)

    @SuppressLint("AddJavascriptInterface")
    private fun loadHtmlFile(
        webView: MraidWebViewWrapper?,
        file: File?,
    ) {
        // The interface is added before every load so the newly loaded page can call onSignIn,
        // onStartPurchase and onRestorePurchases on this presenter.
        webView?.webView?.addJavascriptInterface(PaywallJavascriptInterface(this), "RichieAndroidPaywallJSI")
        // A null file loads nothing, but the interface is still added.
        file?.toFileUrl()?.let { webView?.webView?.loadUrl(it) }
    }

    /*
     * Products from verify, where a product that is not purchased is replaced by the locally kept one.
     **/
    private fun iapProducts(): List<SimpleIapProduct> {
        // With no verify provider configured the list is empty, so the page gets no products.
        val verifyProducts = iapVerifyEntitlementsProvider?.getAllProducts().orEmpty()
        return verifyProducts.map { product ->
            if (product.state != SimpleIapProduct.State.PURCHASED && iapProducts != null) {
                iapProducts?.find { localProd -> localProd.id == product.id } ?: product
            } else {
                product
            }
        }
    }

    override fun onSignIn(
            email: String,
            userId: String,
            userToken: String,
    ) {
        // The state is set before the listener is registered, so the next access update is handled
        // as a sign-in.
        state = State.WAITING_FOR_SIGN_IN
        userTokenGateway.setToken(userToken)
        userProfile.userName = email
        userProfile.externalUserId = userId
        multiEntitlementsProvider.addAccessInformationUpdatesListener(this)
        entitlementsWorkerEntitlementsProvider.userSignIn()
    }

    private fun subscriptionProductsWithModifiedProduct(
        productIdentifier: String,
        newState: SimpleIapProduct.State,
    ): List<SimpleIapProduct> {
        // The stored snapshot keeps the states from before this change; only the returned list
        // carries newState. Example: A is not purchased and a purchase of A starts, so the
        // snapshot keeps A not purchased and A PURCHASING is returned.
        val currentProducts = iapProducts()
        iapProducts = currentProducts
        return currentProducts.map { product ->
            var prod = product
            if (prod.id == productIdentifier) {
                // The replacement carries only the id and the new state.
                prod = SimpleIapProduct(productIdentifier, newState)
            }
            prod
        }
    }

    /**
     * The page shows the product as PURCHASING right after the host is asked to start the
     * purchase.
     */
    override fun onStartPurchase(productIdentifier: String) {
        state = State.PURCHASING
        multiEntitlementsProvider.addAccessInformationUpdatesListener(this)
        listener?.onStartPurchase(productIdentifier)
        updateHtmlContext(
            products = subscriptionProductsWithModifiedProduct(productIdentifier, SimpleIapProduct.State.PURCHASING),
        )
    }

    override fun onRestorePurchases() {
        state = State.RESTORING
        multiEntitlementsProvider.addAccessInformationUpdatesListener(this)
        // The page is told it is restoring before the host starts the restore.
        updateHtmlContext(userRestoreNecessary = true)
        listener?.onRestorePurchases()
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        when (state) {
            State.UNKNOWN -> {
            }
            // Sign-in needs one update only: the listener is removed and the dist provider, if
            // present, refreshes entitlements ignoring expiry.
            State.WAITING_FOR_SIGN_IN -> {
                updateHtmlContext()
                issueAccessInformationProvider.removeAccessInformationUpdatesListener(this)
                distEntitlementsProvider?.refreshEntitlementsIgnoringExpiry()
            }
            // The listener stays registered, so each later update refreshes the page while the
            // purchase runs.
            State.PURCHASING -> {
                updateHtmlContext()
            }
            State.RESTORING -> {
                issueAccessInformationProvider.removeAccessInformationUpdatesListener(this)
                updateHtmlContext()
                // With access to everything the view is removed and released here without calling
                // the host Listener; otherwise the page stays with updated context.
                if (issueAccessInformationProvider.accessToEverything() == IssueAccess.HAS_ACCESS) {
                    dispose(true)
                }
            }
        }
    }

    override fun issueAccessInformationUpdateDidFailWithError(
        issueAccessInformationProvider: IssueAccessInformationProvider,
        e: Exception,
    ) {
        // After a failure the state goes back to UNKNOWN, so later updates are ignored until a new
        // action sets the state again.
        state = State.UNKNOWN
        updateHtmlContext()
    }

    /**
     * The product is marked PURCHASE_ERROR in the page while the state stays PURCHASING.
     */
    override fun onPurchaseError(productIdentifier: String) {
        updateHtmlContext(
            products = subscriptionProductsWithModifiedProduct(productIdentifier, SimpleIapProduct.State.PURCHASE_ERROR),
        )
    }
}
