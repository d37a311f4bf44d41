/*
 * Shows a short toast after a subscription restore, using the restorer's automatic flag to decide
 * whether the user started it. Automatic restores stay silent when they fail or return no
 * subscription, while user-initiated ones get a message in every case.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.widget.Toast
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

class SubscriptionRestoreUiNotifier(
        private val context: Context,
        private val automaticIapRestorer: AutomaticIapRestorer? = null
) {

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    fun notifyUserIfNeeded(descriptions: InAppPurchaseDescriptions?, failed: Boolean) {
        // With no restorer present, every restore counts as user-initiated.
        val userInitiated = automaticIapRestorer?.let { !automaticIapRestorer.restoringPaywallPurchasesAutomatically } ?: true

        // Clears the flag so the next restore counts as user-initiated unless something sets the
        // flag again first.
        automaticIapRestorer?.restoringPaywallPurchasesAutomatically = false

        if (!userInitiated && failed) {
            return
        }

        val subscriptions = descriptions?.subscriptions

        val subscriptionMissing = subscriptions.isNullOrEmpty()

        if (subscriptionMissing && !userInitiated) {
            return
        }

        // Failure is checked before the subscription check, so a failed restore with empty
        // descriptions shows the restore error text.
        val text = if (failed) {
            localeContext.getString(R.string.ui_detail_error_restore)
        } else {
            if (subscriptionMissing) {
                localeContext.getString(R.string.ui_no_subscription_to_restore)
            } else {
                localeContext.getString(R.string.ui_subscription_restored)
            }
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
