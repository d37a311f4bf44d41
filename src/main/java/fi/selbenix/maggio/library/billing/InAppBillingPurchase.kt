/*
 * Holds one purchase record; Gson fills it from the billing service's purchase JSON, so field
 * names must match the JSON keys.
 */
package fi.selbenix.maggio.library.billing

data class InAppBillingPurchase(
    val autoRenewing: Boolean = false,
    val orderId: String? = null,
    val packageName: String,
    val productId: String,
    val purchaseTime: Long? = null,
    val purchaseState: Int? = 0,
    val developerPayload: String? = null,
    val purchaseToken: String
)
