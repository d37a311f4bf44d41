package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.catalog.CatalogEntry

/**
 * A convenience class to ask about subscription access to a particular issue.
 */
class IssueAccessEntitlements private constructor(
    val accessToEverything: Boolean = false,
    private val guids: List<String> = emptyList(),
    private val products: Map<String, IssueProductAccessEntitlement> = emptyMap()
) {
    companion object {
        /** return an AccessToEverything entitlements object */
        fun accessToEverything() = IssueAccessEntitlements(true)

        /** returns an entitlements object from the given guids and products */
        fun access(guids: List<String>?, products: List<IssueProductAccessEntitlement>?): IssueAccessEntitlements {
            // Null inputs become empty collections, so the result grants nothing.
            val safeGuids = guids ?: emptyList()
            // Keyed by productTag. With duplicate tags the later entry wins, since toMap keeps the
            // last value.
            val productsMap = products?.map { it.productTag to it }?.toMap() ?: emptyMap()
            return IssueAccessEntitlements(guids = safeGuids, products = productsMap)
        }
    }

    /** returns true if there is access to the provided catalog entry. */
    fun hasAccessToCatalogEntry(catalogEntry: CatalogEntry): Boolean {
        // Checks run in order: everything, then product date ranges, then individual guids. Any
        // match grants access.
        if (accessToEverything) return true

        val productTag = products[catalogEntry.productTag]
        // A product whose ranges miss the date still falls through to the guid list.
        if (productTag != null && productTag.rangesCoverDate(catalogEntry.publishDate)) { return true }

        return guids.contains(catalogEntry.guid)
    }

    /** returns true if there is access to all issues of the given product or to everything. */
    fun hasAccessToAllOfProduct(productTag: String): Boolean {
        if (accessToEverything) return true

        val itemTag = this.products[productTag]
        // An unknown product tag gives false.
        return itemTag?.hasAccessToAllIssues == true
    }
}
