package fi.selbenix.maggio.library.billing

import android.app.Activity

object PurchaseManagerProvider {

    /**
     * Held in this singleton and shared by every manager it creates. Only configure sets them.
     */
    private var singleProductIdentifier: String? = null
    private var bundleProductIdentifier: String? = null
    private var subscriptionProductIdentifiers: Array<String>? = null

    /**
     * Client needs to use this function before using provider.
     */
    fun configure(singleProductIdentifier: String? = null,
                  bundleProductIdentifier: String? = null,
                  subscriptionProductIdentifiers: Array<String>? = null) {
        // Each call replaces all three, so omitted arguments reset to null.
        this.singleProductIdentifier = singleProductIdentifier
        this.bundleProductIdentifier = bundleProductIdentifier
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers
    }

    /**
     * Crafts and delivers a product detail manager,
     * or null if no product identifiers are configured.
     *
     * The optional listener is passed on to the purchase manager.
     */
    fun productDetailManager(activity: Activity,
                             events: PurchaseManager.Events,
                             activityResultListener: PurchaseManager.Listener? = null): PurchaseManager? {
        // One configured identifier is enough. An empty subscription array still counts as
        // configured.
        return if (singleProductIdentifier != null ||
            bundleProductIdentifier != null ||
            subscriptionProductIdentifiers != null) {

            PurchaseManager(activity, singleProductIdentifier, bundleProductIdentifier, subscriptionProductIdentifiers, events, activityResultListener)
        } else {
            null
        }
    }
}
