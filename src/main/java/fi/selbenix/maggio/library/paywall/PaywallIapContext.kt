/*
 * Connects purchase-manager billing events to analytics, to entitlement checks and to the
 * paywall's own callbacks. It tracks one in-flight product from the start of a purchase until its
 * success, failure or cancel clears it, and it keeps the latest subscription product list so
 * products can be found by identifier. Completed purchases and restores are first stored in the
 * purchased-products gateway, then checked again through the verification provider. Only after
 * that check does it send the follow-up events and callbacks.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEvent
import fi.selbenix.richiekit.Log

/**
 * restoreIsTriggeredByUser is asked again at each restore event, and it controls only the
 * analytics events. onRestoreSubscriptionCallback fires for every restore outcome.
 */
class PaywallIapContext(
    private val restoreIsTriggeredByUser: () -> Boolean,
    private val onRestoreSubscriptionCallback: ((InAppPurchaseDescriptions?, Boolean) -> Unit)? = null,
) : PurchaseManager.Events {
    private var purchaseErrorListener: PurchaseErrorListener? = null
    private var restoredActiveSubscriptionCallback: (() -> Unit)? = null
    var onUpdateIapProductsCallback: (() -> Unit)? = null

    /**
     * Both dependencies are looked up once, when the instance is built. Configuring them
     * afterwards has no effect on an existing context, and a null here skips the matching step.
     */
    private val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider? =
        if (IapVerifyEntitlementsProviderHolder.isConfigured()) {
            IapVerifyEntitlementsProviderHolder.getIapVerifyEntitlementsProvider()
        } else {
            null
        }
    private val userProfilePurchasedProductsGateway =
        if (UserProfilePurchasedProductsGateway.isConfigured()) {
            UserProfilePurchasedProductsGateway
        } else {
            null
        }

    /**
     * Holds the single in-flight purchase from onStartPurchase until a success, failure or cancel
     * helper clears it. A second start before then replaces it, so only the newer product gets the
     * outcome events.
     */
    private var productBeingPurchased: InAppBillingProduct? = null
    /**
     * This is null until the first onSubscriptionProducts call, so productForIdentifier returns
     * null for every identifier before the list arrives.
     */
    private var subscriptionProducts: ArrayList<InAppBillingProduct>? = null
    private var currentProducts: InAppPurchaseDescriptions? = null

    fun productForIdentifier(identifier: String): InAppBillingProduct? {
        subscriptionProducts?.forEach {
            if (it.identifier == identifier) {
                return it
            }
        }
        return null
    }

    override fun onSubscriptionProducts(products: ArrayList<InAppBillingProduct>) {
        // The whole list is replaced rather than merged, and then the callback is told so the
        // paywall can read the products again.
        subscriptionProducts = products
        onUpdateIapProductsCallback?.invoke()
    }

    override fun onSubscriptionProductsUpdating() {
    }

    override fun onSubscriptionProductsFailed() {
    }

    override fun onSingleProductsReceived(products: List<InAppBillingProduct>) {
    }

    override fun onSingleProductsUpdating() {
    }

    override fun onSingleProductsFailed() {
    }

    override fun onStartPurchase(product: InAppBillingProduct) {
        productBeingPurchased = product
        analyticsPurchaseBegan(product)
    }

    override fun onStartPurchaseFailed() {
        purchaseFailed()
    }

    override fun onPurchaseStarted() {
    }

    override fun onPurchaseCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        // The purchased products are stored before verification starts. The success event is sent
        // only if the verification provider runs the block and a purchase is still recorded at
        // that moment.
        updateEntitlementsWithPurchases(description = inAppPurchaseDescriptions) {
            if (productBeingPurchased != null) {
                purchaseSucceeded()
            }
        }
    }

    override fun onPurchaseFailed() {
        purchaseFailed()
    }

    override fun onPurchaseProcessedForDist(purchaseInfo: String) {
    }

    override fun onPurchaseProcessingFailed() {
    }

    override fun onRestoreStarted() {
        // Takes a snapshot of what the user owned before the restore; onRestoreCompleted
        // overwrites it with the restored descriptions.
        currentProducts = userProfilePurchasedProductsGateway?.getPurchasedProducts()
        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(LibraryEvent.create("Restore Began"))
        }
    }

    override fun onRestoreCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        updateEntitlementsWithPurchases(description = inAppPurchaseDescriptions) {
            if (restoreIsTriggeredByUser()) {
                LibraryAnalytics.write(LibraryEvent.create("Restore Completed"))
            }
            // The false flag marks a completed restore, while onRestoreFailed passes null with
            // true.
            onRestoreSubscriptionCallback?.invoke(inAppPurchaseDescriptions, false)
            // This callback fires only when the restore returned at least one subscription. For
            // example, a restore that found only single products skips it.
            if (inAppPurchaseDescriptions.subscriptions.isNotEmpty()) {
                getRestoredActiveSubscriptionCallback()?.invoke()
            }
            currentProducts = inAppPurchaseDescriptions
        }
    }

    override fun onRestoreFailed() {
        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(LibraryEvent.create("Restore Failed"))
        }
        onRestoreSubscriptionCallback?.invoke(null, true)
    }

    override fun onPurchaseCanceled() {
        purchaseCanceled()
    }

    override fun onDistRestore(purchaseInfo: String) {

    }

    override fun onDistRestoreStarted() {
    }

    override fun onDistRestoreFailed() {
    }

    fun getPurchaseErrorListener(): PurchaseErrorListener? {
        return purchaseErrorListener
    }

    fun setPurchaseErrorListener(purchaseErrorListener: PurchaseErrorListener?) {
        this.purchaseErrorListener = purchaseErrorListener
    }

    /**
     * The completion block is handed to the verification provider, so it runs only when that
     * provider calls it. With no provider configured, the products are still stored but the block
     * never runs.
     */
    private fun updateEntitlementsWithPurchases(
        description: InAppPurchaseDescriptions,
        function: () -> Unit
    ) {
        userProfilePurchasedProductsGateway?.setPurchasedProducts(description)
        iapVerifyEntitlementsProvider?.verifyEntitlements(function)
    }

    fun getRestoredActiveSubscriptionCallback(): (() -> Unit)? {
        return restoredActiveSubscriptionCallback
    }

    fun setRestoredActiveSubscriptionCallback(restoredActiveSubscriptionCallback: (() -> Unit)?) {
        this.restoredActiveSubscriptionCallback = restoredActiveSubscriptionCallback;
    }

    /// region private helpers:

    private fun purchaseSucceeded() {
        // The value is copied to a local so the null check can smart-cast it, since a mutable
        // property cannot be smart-cast.
        val productBeingPurchased = this.productBeingPurchased
        if (productBeingPurchased == null) {
            Log.error("No product being purchased!")
            return
        }
        analyticsPurchaseSucceeded(productBeingPurchased)
        this.productBeingPurchased = null
    }

    private fun purchaseFailed() {
        val productBeingPurchased = this.productBeingPurchased
        if (productBeingPurchased == null) {
            Log.error("No product being purchased!")
            return
        }

        purchaseErrorListener?.onPurchaseError(productBeingPurchased.identifier)
        analyticsPurchaseFailed(productBeingPurchased)
        this.productBeingPurchased = null
    }

    private fun purchaseCanceled() {
        val productBeingPurchased = this.productBeingPurchased
        if (productBeingPurchased == null) {
            Log.error("No product being purchased!")
            return
        }

        // A cancel is reported to the error listener in the same way as a failure, with only the
        // product identifier, so the listener cannot tell the two apart. Analytics records them as
        // separate events.
        purchaseErrorListener?.onPurchaseError(productBeingPurchased.identifier)
        analyticsPurchaseCanceled(productBeingPurchased)
        this.productBeingPurchased = null
    }

    private fun analyticsPurchaseBegan(product: InAppBillingProduct) {
        val event = createIapProductEvent("IAP Purchase Began", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseSucceeded(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Successful", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseFailed(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Failed", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseCanceled(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Cancelled", product)
        LibraryAnalytics.write(event)
    }

    private fun createIapProductEvent(
        eventName: String,
        product: InAppBillingProduct
    ): LibraryEvent {
        // Every purchase event carries the same three product attributes, so events about one
        // product differ only in their name.
        return LibraryEvent.create(eventName)
            .withAttribute("PriceGross", product.priceForAnalytics)
            .withAttribute("PurchaseType", product.typeForAnalytics)
            .withAttribute("Currency", product.priceCurrencyCode)
    }

    interface PurchaseErrorListener {
        fun onPurchaseError(identifier: String)
    }
}
