/*
 * Mirrors the current subscription purchase into shared analytics attributes. The injector
 * registers as an access-information listener and refreshes once at construction and again after
 * each successful update. When a subscription product exists, its receipt, purchase token and
 * order id are added. Otherwise those three attributes are removed. Failed updates leave the last
 * values in place. With a null provider, nothing is registered or written.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics

class IapAnalyticsInjector(private val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider?) :
    IssueAccessInformationProvider.Listener {
    init {
        // Registering before the first refresh means no later update is missed.
        iapVerifyEntitlementsProvider?.addAccessInformationUpdatesListener(this)
        updateIapInformationInAnalytics()
    }
    private fun updateIapInformationInAnalytics() {
        // A null provider makes every refresh a no-op.
        iapVerifyEntitlementsProvider ?: return
        val currentSubscriptionProduct = iapVerifyEntitlementsProvider.currentSubscriptionProduct()
        if (currentSubscriptionProduct == null) {
            removeIapInformation()
        } else {
            injectIapInformation(
                currentSubscriptionProduct.receipt,
                currentSubscriptionProduct.purchaseToken,
                currentSubscriptionProduct.orderId
            )
        }
    }

    private fun injectIapInformation(
        receipt: String?,
        purchaseToken: String?,
        orderId: String?
    ) {
        // Null fields are still passed as map entries, so what happens to them is up to
        // addExternalAttributes.
        mapOf(
            "Receipt" to receipt,
            "PurchaseToken" to purchaseToken,
            "OrderIdentifier" to orderId
        ).also {
            LibraryAnalytics.addExternalAttributes(it)
        }
    }

    private fun removeIapInformation() {
        // These keys must match the ones written by injectIapInformation, or stale values would
        // remain.
        arrayListOf(
            "Receipt",
            "PurchaseToken",
            "OrderIdentifier"
        ).also { attributes ->
            attributes.forEach { attribute ->
                LibraryAnalytics.removeExternalAttribute(attribute)
            }
        }
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(
        issueAccessInformationProvider: IssueAccessInformationProvider
    ) {
        updateIapInformationInAnalytics()
    }

    /**
     * Errors are ignored on purpose, so the attributes keep whatever the last successful update
     * set.
     */
    override fun issueAccessInformationUpdateDidFailWithError(
        issueAccessInformationProvider: IssueAccessInformationProvider,
        e: Exception
    ) {
        //no-op
    }
}
