/*
 * Holds the single shared registry; each configure call replaces it, so providers registered
 * earlier are lost.
 */
package fi.selbenix.maggio.library.ads

import fi.selbenix.maggio.library.model.IabConsentStrings

object AdViewProviderRegistryHolder {
    var adViewProviderRegistry: AdViewProviderRegistry? = null
        private set

    fun configure(iabConsentStrings: IabConsentStrings?) {
        adViewProviderRegistry = AdViewProviderRegistry(iabConsentStrings)
    }
}
