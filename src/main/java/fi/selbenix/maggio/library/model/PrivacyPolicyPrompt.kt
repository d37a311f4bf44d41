/*
 * Describes a privacy policy prompt as parsed by Gson from snake_case keys, with an integer nag
 * count and version.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyPrompt(
    @SerializedName("title")
    val title: String,
    @SerializedName("change_button_title")
    val changeButtonTitle: String,
    @SerializedName("nag_count")
    val nagCount: Int,
    @SerializedName("file_name")
    val fileName: String,
    @SerializedName("version")
    val version: Int
)
