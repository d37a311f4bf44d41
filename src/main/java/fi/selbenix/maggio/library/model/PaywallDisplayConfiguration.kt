/*
 * Gson-mapped wrapper holding the no-news-access paywall texts found under the
 * "no_news_access_paywall" key.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PaywallDisplayConfiguration(
    @SerializedName("no_news_access_paywall")
    val noNewsAccessPaywallConfiguration: NoNewsAccessPaywallConfiguration,
)
