package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.maggio.library.R
import fi.selbenix.richiekit.Log

fun setupBannerAdProviders(context: Context) {
    val adViewProviderRegistry = AdViewProviderRegistryHolder.adViewProviderRegistry

    // Registered before module providers, so a module provider that also uses the id "richie" is
    // rejected.
    // Without an app id in the config no AdManager is made, and there are no Richie ads.
    if (AdManagerHolder.isConfigured) {
        adViewProviderRegistry?.registerAdProvider(
            "richie",
            RichieAdViewProvider(AdManagerHolder.adManager())
        )
    }

    val moduleProviders = createAdProviders(
        context.resources.getStringArray(R.array.m_ad_view_providers))

    for (adProvider: AdViewProvider in moduleProviders) {
        adViewProviderRegistry?.registerAdProvider(adProvider.id, adProvider)
    }
}

private fun createAdProviders(providerClasses: Array<String>): List<AdViewProvider> {
    val providers = mutableListOf<AdViewProvider>()
    for (providerClass : String in providerClasses) {
        try {
            val classInstance = Class.forName(providerClass)
                .newInstance() as AdViewProvider
            providers += classInstance
        } catch (e: Exception) {
            Log.error(e)
        }
    }
    return providers
}
