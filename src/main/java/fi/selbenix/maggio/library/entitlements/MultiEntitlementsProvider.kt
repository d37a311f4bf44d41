/*
 * Combines several access providers into one. Each query returns HAS_ACCESS as soon as any wrapped
 * provider reports HAS_ACCESS, and NO_ACCESS otherwise, so an UNKNOWN from a provider becomes
 * NO_ACCESS. On construction it registers itself as a listener on every wrapped provider. It
 * passes their update and error callbacks on to its own listeners, naming itself as the source.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.catalog.CatalogEntry

/**
 * An entitlement provider that uses other entitlement providers and provides a consolidated access to all of them.
 */
class MultiEntitlementsProvider(private val entitlementsProviders: List<IssueAccessInformationProvider>) :
    IssueAccessInformationProvider,
    IssueAccessInformationProvider.Listener {

    private val listeners: MutableList<IssueAccessInformationProvider.Listener> = mutableListOf()

    init {
        // This registration is never undone in this class, so the wrapped providers keep a
        // reference to this instance.
        entitlementsProviders.forEach { it.addAccessInformationUpdatesListener(this) }
    }

    override fun accessToEverything() =
        if (entitlementsProviders.firstOrNull { it.accessToEverything() == IssueAccess.HAS_ACCESS } != null) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS

    override fun accessToIssue(catalogEntry: CatalogEntry) =
        if (entitlementsProviders.firstOrNull { it.accessToIssue(catalogEntry) == IssueAccess.HAS_ACCESS } != null) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS

    override fun accessToProduct(productTag: String) =
        if (entitlementsProviders.firstOrNull { it.accessToProduct(productTag) == IssueAccess.HAS_ACCESS } != null) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS

    /**
     * The identifier comes from the first provider granting access to everything; if none does,
     * NONE is returned even when some provider grants issue or product access.
     */
    override fun getIdentifier() = entitlementsProviders
        .firstOrNull { it.accessToEverything() == IssueAccess.HAS_ACCESS }
        ?.getIdentifier()
        ?: EntitlementsSource.NONE

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        // Iterating over a copy lets a listener add or remove listeners during the callback
        // without a ConcurrentModificationException.
        listeners.toList().forEach {
            it.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, exception: Exception) {
        listeners.toList().forEach {
            it.issueAccessInformationUpdateDidFailWithError(this, exception)
        }
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        if (!listeners.contains(listener)) { listeners.add(listener) }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }
}
