/*
 * Turns the JSON text of an authorization response into a DistAuthorizationResponse, or into null.
 * All fields are read first, and then the required blob, expiry date and parsed entitlements are
 * checked. Optional fields from the root and from the nested user object are passed through as
 * found. Any exception along the way is logged and becomes null.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.maggio.library.model.AlertConfiguration
import fi.selbenix.maggio.library.ui.DateFormatProvider
import fi.selbenix.maggio.library.ui.ProductAccessInformation
import fi.selbenix.richiekit.Log
import org.json.JSONObject

object DistAuthorizationResponseParser {

  fun parseResponse(response: String): DistAuthorizationResponse? {
    return try {
      val rootJSON = JSONObject(response)
      val authorization = rootJSON.optJSONObject("authorization")
      // Passing null as the fallback makes a missing blob or expires key come back as null, so
      // that the checks below can reject it.
      val blob: String? = authorization.optString("blob", null)
      val expires: String? = authorization.optString("expires", null)
      val expiresDate = DateFormatProvider.parseWithoutTimeZone(expires)
      val entitlementsJson = authorization.optJSONObject("entitlements")
      val entitlements = DistEntitlementsParser.parseEntitlements(entitlementsJson)

      val user = authorization.optJSONObject("user")
      val userDisplayName = user?.optString("display_name")
      val analyticsAttributeJSON = user?.optJSONObject("analytics_attributes")

      // Unlike the reads above, these optString calls fall back to an empty string when the key is
      // absent, and optBoolean falls back to false.
      val token = rootJSON.optString("token")
      val maggioBearerToken = rootJSON.optString("maggio_bearer_token")
      val loginCredentialsAuthorized = rootJSON.optBoolean("login_credentials_authorized")
      val authenticated = rootJSON.optBoolean("authenticated")

      // The product_access array only decides whether this object is built;
      // ProductAccessInformation is built from the whole response text, not from that array.
      val ourProductAccessInfo = if (rootJSON.optJSONArray("product_access") != null) {
        ProductAccessInformation(response)
      } else {
        null
      }

      // alert is sometimes null, if so mapping to object fails
      val alertJSON = rootJSON.optJSONObject("alert")
      val alertDescriptionConfiguration: AlertConfiguration? = alertJSON?.let {
        Gson().fromJson(alertJSON.toString(), AlertConfiguration::class.java)
      }

      // Required values are checked only after all optional parts are built, so a failure in those
      // parts ends in the catch below rather than here.
      if (entitlements == null) {
        return null
      }

      if (blob == null) {
        return null
      }

      if (expiresDate == null) {
        return null
      }

      val authorizationObject = DistAuthorization(
          entitlements = entitlements,
          blob = blob,
          expires = expiresDate
      )

      return DistAuthorizationResponse(
          authorization = authorizationObject,
          token = token,
          maggioBearerToken = maggioBearerToken,
          loginCredentialsAuthorized = loginCredentialsAuthorized,
          authenticated = authenticated,
          productAccessInformation = ourProductAccessInfo,
          userDisplayName = userDisplayName,
          analyticsAttributes = analyticsAttributeJSON,
          alertDescription = alertDescriptionConfiguration
      )
    } catch (e: Exception) {
      Log.error(e)
      null
    }
  }
}
