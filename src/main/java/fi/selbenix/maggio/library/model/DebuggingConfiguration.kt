/*
 * Gson maps the appdata_networking_analytics JSON flag onto this single boolean.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class DebuggingConfiguration(
    @SerializedName("appdata_networking_analytics")
    val enableAppdataNetworkingAnalytics: Boolean
)
