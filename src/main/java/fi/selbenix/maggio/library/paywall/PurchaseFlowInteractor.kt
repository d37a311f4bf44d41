/*
 * Routes paywall view actions to the purchase manager and closes the paywall. The presenter is
 * also registered as the IAP context's error listener, so it hears about failed and canceled
 * purchases.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.billing.PurchaseManager

internal class PurchaseFlowInteractor(
    private val purchaseFlowViewPresenter: PurchaseFlowViewPresenter,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val closeListener: (() -> Unit)?
) : PurchaseFlowViewPresenter.Listener {

    init {
        paywallIapContext?.setPurchaseErrorListener(purchaseFlowViewPresenter)
    }

    override fun onSignInClicked() {
        // no-op for now
    }

    override fun onCloseButtonClicked() {
        closeView()
    }

    override fun onCloseViewRequest() {
        closeView()
    }

    override fun onStartPurchase(productIdentifier: String) {
        // An identifier missing from the context's product list is dropped without notice. This
        // also happens to any request made before the list has arrived.
        val product = paywallIapContext?.productForIdentifier(productIdentifier)
        if (product != null) {
            purchaseManager?.purchase(product)
        }
    }

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    override fun onResetMeterClicked() {
        // no-op for now
    }

    private fun closeView() {
        // The close listener runs before the view is disposed and removed.
        closeListener?.invoke()
        purchaseFlowViewPresenter.dispose(removeFromContainer = true)
    }
}
