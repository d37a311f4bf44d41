/*
 * Gson-mapped analytics setup: event definitions grouped under string keys, the renderer choice,
 * and the attributes that need privacy policy consent.
 */
package fi.selbenix.maggio.library.event

import com.google.gson.annotations.SerializedName

class HttpAnalyticsConfiguration {

	var renderer: String? = null
	var events: HashMap<String, Array<HttpAnalyticsEvent>>? = null

	@SerializedName("attributes_requiring_privacy_policy_consent")
	var attributesRequiringPrivacyPolicyConsent: Array<String>? = null

	/**
	 * Built once on first access, so later changes to the array are not reflected.
	 */
	val attributesRequiringPrivacyPolicyConsentSet: Set<String>? by lazy {
		attributesRequiringPrivacyPolicyConsent?.toHashSet()
	}

	enum class RenderType {
		MUSTACHE,
		HTTP
	}

	/**
	 * Any renderer other than exactly "mustache", including null, selects HTTP.
	 */
	val rendererType: RenderType
		get() =
			when (renderer) {
				"mustache" -> RenderType.MUSTACHE
				else -> RenderType.HTTP
			}
}
