/*
 * Runs each automatic purchase restore at most once per process. The flags in the companion object
 * are static, so all instances share them, and they are set before a restore starts. After that,
 * later paywall calls do nothing and later Maggio calls get null. The paywall path asks the given
 * PurchaseManager to restore and sets restoringPaywallPurchasesAutomatically for callers to read.
 * The Maggio path binds a BillingServiceConnector, restores once it connects, passes the purchase
 * info or null to the callback, then unbinds. invalidate unbinds early.
 */
package fi.selbenix.maggio.library.billing.operations

import android.content.Context

import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.IssueAccess
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder

class AutomaticIapRestorer(private val isIapEnabled: Boolean, private val context: Context) {
    
    companion object {
        private var automaticPaywallPurchasesRestorePerformed = false
        private var automaticMaggioPurchasesRestorePerformed = false
    }

    var restoringPaywallPurchasesAutomatically = false
    private val newsPaywall: NewsPaywall? = NewsPaywallHolder.paywall
    private var billingServiceConnector: BillingServiceConnector? = null

    fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
        if (!automaticPaywallPurchasesRestorePerformed) {
            // With no paywall held, this returns before setting the flag, so a later call can
            // still restore.
            val paywall = newsPaywall ?: return
            // Full access already means nothing to restore; the flag stays unset here as well.
            if (paywall.hasAccessToEverything() == IssueAccess.HAS_ACCESS) {
                return
            }
            // Both flags are set before restorePurchases runs, so a repeat call made during the
            // restore does not start a second one.
            automaticPaywallPurchasesRestorePerformed = true
            restoringPaywallPurchasesAutomatically = true
            purchaseManager.restorePurchases()
        } else {
            return
        }
    }

    fun restoreMaggioPurchases(callback: (dist: String?) -> Unit) {
        if (isIapEnabled && !automaticMaggioPurchasesRestorePerformed) {
            automaticMaggioPurchasesRestorePerformed = true

            // The connector is kept in a field because the callbacks below reach it through that
            // field, and unbinding clears it.
            billingServiceConnector = BillingServiceConnector(object : BillingServiceConnector.ServiceConnectionListener {
                override fun onServiceConnected() {
                    billingServiceConnector?.restorePurchasesForDist(context, object : RestorePurchases.RestorePurchasesResult {
                        override fun restoredSuccessfully(purchaseInfo: String) {
                            // Blank purchase info is reported as null, the same as a failure or
                            // skipped restore.
                            if (purchaseInfo.isNotBlank()) {
                                callback.invoke(purchaseInfo)
                            } else {
                                callback.invoke(null)
                            }
                            unbindBillingServiceConnector()
                        }

                        override fun restoreFailed() {
                            callback.invoke(null)
                            unbindBillingServiceConnector()
                        }

                    }) ?: return
                }
            }).also { it.bind(context) }
        } else {
            // When IAP is disabled or the restore has already run, the callback gets null at once.
            callback.invoke(null)
        }
    }

    fun invalidate() {
        unbindBillingServiceConnector()
    }

    private fun unbindBillingServiceConnector() {
        // Setting the field to null makes a second unbind, such as a later invalidate, do nothing.
        billingServiceConnector?.unbind(context)
        billingServiceConnector = null
    }
}
