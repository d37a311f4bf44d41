package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.catalog.CatalogEntry

/**
 * A protocol to implement to provide subscription information to the library.
 */
interface IssueAccessInformationProvider {
    /**
     * Returns if the reader possesses a subscription for the given CatalogEntry.
     */
    fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess

    /**
     * Returns if the reader has a subscription to the whole product.
     */
    fun accessToProduct(productTag: String): IssueAccess

    /** Returns if the reader has a subscription to everything. */
    fun accessToEverything(): IssueAccess

    /**
     * Identifies the provider.
     */
    fun getIdentifier(): EntitlementsSource

    /**
     * Callbacks pass the provider that changed, so one listener can observe several providers.
     */
    interface Listener {
        /**
         * Receive update messages for accessInformation
         */
        fun issueAccessInformationProviderDidUpdateAccessInformation(
            issueAccessInformationProvider: IssueAccessInformationProvider
        )

        /**
         * Receive update messages for accessInformation errors
         * @param exception An exception describing the error.
         */
        fun issueAccessInformationUpdateDidFailWithError(
            issueAccessInformationProvider: IssueAccessInformationProvider,
            exception: Exception
        )
    }

    /**
     * Duplicate registrations are up to the implementation. MultiEntitlementsProvider ignores
     * repeats.
     */
    fun addAccessInformationUpdatesListener(listener: Listener)
    fun removeAccessInformationUpdatesListener(listener: Listener)
}
