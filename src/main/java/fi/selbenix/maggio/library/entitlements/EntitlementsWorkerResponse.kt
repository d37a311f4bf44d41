/*
 * Parsed worker reply with the access level, an optional expiry, an optional refreshed token and
 * the JWT. The response function logs any parse failure and returns null instead of throwing.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.richiekit.Log
import java.util.Date

data class EntitlementsWorkerResponse(
        val entitlements: AccessEntitlements,
        val expiryDate: Date?,
        val refreshedToken: String?,
        val jwt: String) {

    companion object {
        fun response(data: String): EntitlementsWorkerResponse? = try {
            entitlementsWorkerResponse(data)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }
}
