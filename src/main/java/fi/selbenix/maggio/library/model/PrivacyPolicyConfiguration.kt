/*
 * Both parts are nullable, so callers must handle a missing prompt or missing consent strings.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyConfiguration(
    @SerializedName("privacy_policy_prompt")
    val privacyPolicyPrompt: PrivacyPolicyPrompt?,
    @SerializedName("iab_consent_strings")
    val iabConsentStrings: IabConsentStrings?
)
