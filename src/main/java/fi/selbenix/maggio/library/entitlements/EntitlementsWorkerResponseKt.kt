/*
 * Turns the worker's JSON text into a response. It throws when the entitlements array or the jwt
 * is missing, or when the expiry date is malformed. The response function turns those throws into
 * null.
 */
@file:JvmName("EntitlementsWorkerResponseKt")

package fi.selbenix.maggio.library.entitlements

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

internal fun entitlementsWorkerResponse(data: String): EntitlementsWorkerResponse {
    val json = JSONObject(data)
    val entitlements = parseEntitlements(json.optJSONArray("entitlements"))
    val refreshedToken = json.optString("refreshed_token", null)
    val jwt = json.getString("jwt")
    val expiryDate = parseOptionalDate(json.optString("expires", null))
    return EntitlementsWorkerResponse(entitlements, expiryDate, refreshedToken, jwt)
}

private fun parseEntitlements(array: JSONArray?): AccessEntitlements {
    if (array == null) throw Exception("Invalid response")

    // One entry with all_access set to true is enough for full access; an empty array gives no
    // access.
    val hasAccess = (0 until array.length()).any { array.getJSONObject(it).optBoolean("all_access") }

    return if (hasAccess) AccessEntitlements.allAccessEntitlements() else AccessEntitlements.noAccessEntitlements()
}

private fun parseOptionalDate(s: String?): Date? = if (s == null || s.isEmpty()) {
    null
} else {
    // The expiry must be in UTC with milliseconds and a literal Z. A null or empty value counts as
    // no expiry.
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("GMT") }.parse(s)
}
