/*
 * Keeps ad providers by id, routes ad view requests to the provider named in the request, and
 * pushes the current context and IAB consent string to every registered provider. Providers are
 * registered once; later changes reach them through updateContext and onPrivacyPolicyChanged.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.maggio.library.model.IabConsentStrings
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.richiekit.Log

class AdViewProviderRegistry(iabConsentStrings: IabConsentStrings?) : PrivacyPolicyConsent.PrivacyPolicyConsentListener {
    private val registeredAdProviders: MutableMap<String, AdViewProvider>
    private val iabConsentStrings: IabConsentStrings?

    fun registerAdProvider(id: String, provider: AdViewProvider) {
        // First registration wins; a second provider under the same id is dropped with a warning.
        if (registeredAdProviders.containsKey(id)) {
            Log.warn("Ad provider already registered: $id")
            return
        }
        // With no consent strings configured, the provider's consent string is cleared; otherwise
        // its current value stays until onPrivacyPolicyChanged runs.
        if (iabConsentStrings == null) {
            provider.iabConsentString = null
        }
        registeredAdProviders[id] = provider
    }

    fun updateContext(context: Context?) {
        for (provider: AdViewProvider in registeredAdProviders.values) {
            provider.context = context
        }
    }

    fun createAdView(adProvider: String, adData: String, width: Int, height: Int): AdViewContainer? {
        val provider: AdViewProvider? = registeredAdProviders[adProvider]
        return provider?.createAdView(adData, width, height)
    }

    override fun onPrivacyPolicyChanged(consent: Boolean) {
        for (provider: AdViewProvider in registeredAdProviders.values) {
            provider.iabConsentString =
                    if (consent) iabConsentStrings?.iabConsentStringWithConsent else iabConsentStrings?.iabConsentStringWithNoConsent
        }
    }

    init {
        registeredAdProviders = mutableMapOf()
        this.iabConsentStrings = iabConsentStrings
    }
}
