/*
 * Describes one analytics HTTP request as deserialized by Gson: method, URL, headers and one of
 * three body forms, with derived values choosing how the body is sent.
 */
package fi.selbenix.maggio.library.event

import com.google.gson.annotations.SerializedName

class HttpAnalyticsEvent {

	enum class OutputMode {
		TEXT,
		JSON,
		FORM
	}

	@SerializedName("body_url_encoding")
	var bodyUrlEncoding: String? = null

	@SerializedName("requires_privacy_policy_consent")
	var requiresPrivacyPolicyConsent: Boolean = false

	@SerializedName("body_parameters")
	var bodyParameters: HashMap<String, String>? = null

	@SerializedName("body_json")
	var bodyJson: String? = null

	var method: String? = null
	var url: String? = null
	var headers: HashMap<String, String>? = null
	var body: String? = null

	/**
	 * True unless body_url_encoding is exactly "none"; a missing value counts as encoded.
	 */
	val isBodyUrlEncoded: Boolean
		get() = "none".takeIf { it == bodyUrlEncoding } == null

	/**
	 * A raw body wins over everything; otherwise body_json beats body_parameters, and with none
	 * set the mode falls back to TEXT.
	 */
	val outputMode: OutputMode
		get() =
		if (body == null) {
			if (bodyJson != null) {
				OutputMode.JSON
			} else if (bodyParameters != null) {
				OutputMode.FORM
			} else {
				OutputMode.TEXT
			}
		} else {
			OutputMode.TEXT
		}


	override fun toString(): String {
		return "HttpAnalyticsEvent{" +
				"bodyParameters=" + bodyParameters +
				", method='" + method + '\'' +
				", url='" + url + '\'' +
				", bodyUrlEncoding='" + bodyUrlEncoding + '\'' +
				", headers=" + headers +
				'}'
	}
}
