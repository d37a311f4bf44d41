/*
 * Holds the meter display texts, read by Gson from the meter_free_articles_text and
 * meter_get_access_text keys; the access text may be absent.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName

import fi.selbenix.maggio.library.util.PluralFormatString

data class MeterDisplayConfig(
    @SerializedName("meter_free_articles_text")
    val freeArticlesText: PluralFormatString,
    @SerializedName("meter_get_access_text")
    val getAccessText: String?
)
