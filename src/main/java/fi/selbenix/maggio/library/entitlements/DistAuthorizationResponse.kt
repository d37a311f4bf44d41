/*
 * Holds everything the parser extracts from an authorization response. The authorization is always
 * present, while token and maggioBearerToken arrive as empty strings rather than null when their
 * JSON keys are absent.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.model.AlertConfiguration
import fi.selbenix.maggio.library.ui.ProductAccessInformation
import org.json.JSONObject

data class DistAuthorizationResponse(
    val authorization: DistAuthorization,
    val token: String?,
    val maggioBearerToken: String?,
    val loginCredentialsAuthorized: Boolean,
    val authenticated: Boolean,
    val productAccessInformation: ProductAccessInformation?,
    val userDisplayName: String?,
    val analyticsAttributes: JSONObject?,
    val alertDescription: AlertConfiguration?
)
