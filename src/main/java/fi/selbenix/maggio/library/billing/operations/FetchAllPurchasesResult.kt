/*
 * Outcome of fetching all purchases: their descriptions on success, or a failure without details.
 */
package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

interface FetchAllPurchasesResult {
    fun fetchedSuccessfully(descriptions: InAppPurchaseDescriptions)
    fun fetchFailed()
}
