/*
 * Holds meter settings that Gson fills from the JSON keys in the annotations, exposing the period
 * as an enum and the display texts from the nested display config.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.util.PluralFormatString

data class NewsPaywallMeterConfig(
        @SerializedName("free_articles_for_period") val freeArticlesPerPeriod: Int,
        @SerializedName("calendar_period") private val _calendarPeriod: String,
        @SerializedName("display_config") private val displayConfig: MeterDisplayConfig
) {
    val calendarPeriod: PaywallMeterConfigCalendarPeriod
        get() = when (_calendarPeriod) {
            "day" -> PaywallMeterConfigCalendarPeriod.DAY
            "week" -> PaywallMeterConfigCalendarPeriod.WEEK
            "month" -> PaywallMeterConfigCalendarPeriod.MONTH
            else -> PaywallMeterConfigCalendarPeriod.INVALID
        }

    val freeArticlesFormatString: PluralFormatString
        get() = displayConfig.freeArticlesText
    val getAccessString: String?
        get() = displayConfig.getAccessText
}
