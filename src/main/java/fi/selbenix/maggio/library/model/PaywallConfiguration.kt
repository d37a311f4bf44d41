/*
 * Groups the paywall's display settings, meter settings and in-app products, each parsed by Gson
 * from its own nested JSON object.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig

data class PaywallConfiguration(
    @SerializedName("display_config")
    val paywallDisplayConfiguration: PaywallDisplayConfiguration,
    @SerializedName("meter")
    val newsPaywallMeterConfig: NewsPaywallMeterConfig,
    @SerializedName("iap_products")
    val iapProducts: IapProducts
)
