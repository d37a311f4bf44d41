/*
 * Holds one purchased subscription's identifiers, receipt and validity window, and checks that
 * window against the current clock each time it is asked.
 */
package fi.selbenix.maggio.library.entitlements

import java.util.Date

data class SubscriptionProduct(val productId: String,
                                        val start: Date,
                                        val end: Date,
                                        val purchaseToken: String,
                                        val orderId: String,
                                        val receipt: String) {

    /**
     * The comparisons are strict, so at exactly start or end the product counts as not valid.
     */
    fun isValid(): Boolean {
        val now = Date()
        return start.time < now.time && end.time > now.time
    }

    val hasExpired: Boolean
        get() {
            val now = Date()
            return end.time < now.time
        }
}
