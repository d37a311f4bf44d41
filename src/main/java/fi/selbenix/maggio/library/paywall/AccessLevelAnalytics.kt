/*
 * Keeps two analytics attributes, the access level and the all-access entitlement source, in step
 * with the paywall and the entitlements. Construction publishes both once and then subscribes to
 * entitlement updates, and each update republishes them. A failed update is ignored and leaves the
 * previous attributes in place. The access level depends on the paywall alone, while the
 * entitlement source is read from the provider only when that level is all access.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.entitlements.EntitlementsSource
import fi.selbenix.maggio.library.entitlements.IssueAccess
import fi.selbenix.maggio.library.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import fi.selbenix.maggio.library.news.analytics.NewsEventAllAccessEntitlementSource

class AccessLevelAnalytics(
    private val entitlementsProvider: IssueAccessInformationProvider,
    private val paywall: NewsPaywall?
) {
    /**
     * The first update runs before the listener is added, so the attributes are set even if no
     * entitlement update ever arrives.
     */
    init {
        updateAccessLevelAnalytics()
        listenToEntitlementsChanges()
    }

    private fun listenToEntitlementsChanges() {
        entitlementsProvider.addAccessInformationUpdatesListener(object :
            IssueAccessInformationProvider.Listener {
            override fun issueAccessInformationProviderDidUpdateAccessInformation(
                issueAccessInformationProvider: IssueAccessInformationProvider
            ) = updateAccessLevelAnalytics()

            override fun issueAccessInformationUpdateDidFailWithError(
                issueAccessInformationProvider: IssueAccessInformationProvider,
                error: Exception
            ) = Unit
        })
    }

    private fun updateAccessLevelAnalytics() {
        val accessLevel = accessLevel()
        LibraryAnalytics.addExternalAttributes(mapOf("AccessLevel" to accessLevel.analyticsValue))
        // For any other level the source attribute is removed, so a value left from an earlier
        // all-access state is not kept.
        when (accessLevel) {
            NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT -> {
                val source = allAccessEventSource()
                LibraryAnalytics.addExternalAttributes(
                    mapOf("AllAccessEntitlementSource" to source.analyticsValue)
                )
            }
            else -> LibraryAnalytics.removeExternalAttribute("AllAccessEntitlementSource")
        }
    }

    /**
     * Checks run in order: a null paywall gives NO_ACCESS, and any answer other than HAS_ACCESS
     * from an existing paywall gives METERED_ACCESS.
     */
    fun accessLevel() = when {
        paywall?.hasAccessToEverything() == IssueAccess.HAS_ACCESS -> NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT
        paywall != null -> NewsEventAccessLevel.METERED_ACCESS
        else -> NewsEventAccessLevel.NO_ACCESS
    }

    /**
     * Calls accessLevel() again, so the paywall is asked a second time during each update.
     */
    fun allAccessEventSource() = when (accessLevel()) {
        NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT -> accessEntitlementSource()
        else -> NewsEventAllAccessEntitlementSource.NONE
    }

    /**
     * Used as an expression without an else branch, so these three cases must cover every
     * EntitlementsSource value, and a new value needs a branch here.
     */
    private fun accessEntitlementSource() = when (entitlementsProvider.getIdentifier()) {
        EntitlementsSource.LOGIN -> NewsEventAllAccessEntitlementSource.LOGIN
        EntitlementsSource.IAP -> NewsEventAllAccessEntitlementSource.IAP
        EntitlementsSource.NONE -> NewsEventAllAccessEntitlementSource.NONE
    }
}
