/*
 * Outcome callbacks of processing a purchase: processed with its purchase data, canceled, or
 * failed.
 */
package fi.selbenix.maggio.library.billing.operations

interface DistProcessPurchaseResult {
    fun purchaseProcessedForDist(purchaseData: String)
    fun purchaseCanceled()
    fun purchaseProcessingFailed()
}
