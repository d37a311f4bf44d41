/*
 * Gson-mapped pair of IAB consent strings, one read from each of the two annotated JSON keys.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class IabConsentStrings(
    @SerializedName("iab_consent_string_with_consent")
    val iabConsentStringWithConsent: String,
    @SerializedName("iab_consent_string_with_no_consent")
    val iabConsentStringWithNoConsent: String
)
