package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.catalog.CatalogEntry
import fi.selbenix.maggio.library.model.IapProducts
import fi.selbenix.richiekit.Helpers
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import java.io.File
import java.net.URL

/**
 * IAP entitlement provider. It keeps the entitlement state and gets it from the network
 * when asked to.
 */
class IapVerifyEntitlementsProvider
    constructor(iapVerifyUrl: URL, appdataNetworking: IAppdataNetworking,
                private val iapProducts: IapProducts,
                private val purchasedProductsGateway: PurchasedProductsGateway,
                private val cacheFile: File)
    : IssueAccessInformationProvider {

    private var activeProducts: IapVerifyResponse? = null
    private val iapVerifyGateway = IapVerifyNetworkGateway(iapVerifyUrl, appdataNetworking)
    private val listeners = mutableListOf<IssueAccessInformationProvider.Listener>()
    private var promiseCounter = 0

    init {
        // Loading the cache here lets access checks answer from the last saved entitlements before
        // any network request finishes.
        loadCachedEntitlements()
    }

    override fun getIdentifier(): EntitlementsSource {
        return EntitlementsSource.IAP
    }

    /** All products, with IAP-informed information on their states. */
    fun getAllProducts(): List<SimpleIapProduct> {
        // Every configured subscription product starts as UNKNOWN. Product ids that are not
        // configured never appear in the result, even if they were purchased.
        val allProducts = iapProducts.subscriptionProducts?.map {
            SimpleIapProduct(it.identifier, SimpleIapProduct.State.UNKNOWN)
        }?.toMutableList() ?: mutableListOf()
        val purchasedProducts = activeProducts?.subscriptions?.map {
            SimpleIapProduct(it.productId, if (it.isValid()) SimpleIapProduct.State.PURCHASED else SimpleIapProduct.State.UNKNOWN)
        }?.filter { it.state == SimpleIapProduct.State.PURCHASED } ?: emptyList()

        // A configured product becomes PURCHASED only if a valid subscription with the same id is
        // active.
        return allProducts.map { productInfo ->
            purchasedProducts.firstOrNull { it.id == productInfo.id } ?: productInfo
        }
    }

    /**
     * Perform a network request to get the latest entitlements.
     */
    fun verifyEntitlements(completion: (() -> Unit)? = null) = startNetworkUpdate(completion)

    override fun accessToProduct(productTag: String): IssueAccess {
        // for iap we don't have per-product entitlements, so it's all or nothing
        return accessToEverything()
    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        // for iap we don't have per-issue entitlements, so it's all or nothing
        return accessToEverything()
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // A listener added twice is kept once, so it is notified once per update.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    fun currentSubscriptionProduct(): SubscriptionProduct? {
        return activeProducts?.subscriptions?.firstOrNull { it.isValid() }
    }

    override fun accessToEverything(): IssueAccess {
        val activeSubscriptions = activeProducts?.subscriptions ?: return IssueAccess.NO_ACCESS

        // if there is a valid subscription, we have access
        if (activeSubscriptions.any { it.isValid() }) {
            return IssueAccess.HAS_ACCESS
        }

        // if there were expired products, refresh the entitlements
        if (activeSubscriptions.any { it.hasExpired }) {
            // The refresh is asynchronous, so this call still returns NO_ACCESS. Listeners hear of
            // the new state when the request completes.
            startNetworkUpdate()
        }
        return IssueAccess.NO_ACCESS
    }

    private fun startNetworkUpdate(completion: (() -> Unit)? = null) {
        val purchasedProducts = purchasedProductsGateway.getPurchasedProducts()
        // A null or empty purchase list is treated as having no purchases, and the stored
        // entitlements are cleared.
        if (purchasedProducts != null && !purchasedProducts.isEmpty) {
            getProductInformation(purchasedProducts, completion)
        } else {
            forgetExistingProductInformation(completion)
        }
    }

    private fun forgetExistingProductInformation(completion: (() -> Unit)? = null) {
        // If nothing is stored, the listeners are not called; the completion always is.
        if (activeProducts != null) {
            deleteCachedProducts()
            notifyListenersOfSuccess()
        }
        completion?.invoke()
    }

    private fun getProductInformation(purchasedProducts: InAppPurchaseDescriptions,
                                      completion: (() -> Unit)?) {
        // Each request takes a new number. A result is used only if no later request has started.
        // For example, if requests 1 and 2 overlap, only request 2's result is used.
        promiseCounter++
        val startedCounter = promiseCounter
        // if a newer request has been started meanwhile, this one's result, even an error, does not matter
        iapVerifyGateway.purchasedProducts(purchasedProducts).successUi {
            // only the latest request decides what to do
            if (startedCounter == promiseCounter) {
                activeProducts = it.first
                // The raw response text is cached as received, so the next start parses the same
                // data.
                cacheProducts(it.second)
                notifyListenersOfSuccess()
                completion?.invoke()
            }
        }.failUi {
            if (startedCounter == promiseCounter) {
                notifyListenersOfError(it)
                completion?.invoke()
            }
        }
    }

    private fun cacheProducts(productsAsString: String) {
        Helpers.saveStringToDisk(cacheFile, productsAsString)
    }

    private fun deleteCachedProducts() {
        activeProducts = null
        // The cache file is overwritten with empty content rather than deleted.
        cacheProducts("")
    }

    private fun loadCachedEntitlements() {
        val jsonProducts = Helpers.loadStringFromDisk(cacheFile) ?: return
        // Unreadable cache content leaves activeProducts null, which means no access until a
        // refresh.
        activeProducts = IapVerifyResponse.response(jsonProducts)
    }

    private fun notifyListenersOfSuccess() {
        (listeners.toList()).forEach {
            it.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }
    }

    private fun notifyListenersOfError(exception: Exception) {
        (listeners.toList()).forEach {
            it.issueAccessInformationUpdateDidFailWithError(this, exception)
        }
    }
}
