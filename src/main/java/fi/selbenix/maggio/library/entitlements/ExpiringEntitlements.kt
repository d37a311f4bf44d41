/*
 * Pairs entitlements with a definite expiry. When the worker gives no expiry, fromResponse uses
 * one day from now. hasExpired compares the expiry with the current clock.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.util.days
import java.util.Date

data class ExpiringEntitlements(val entitlements: AccessEntitlements, val expiryDate: Date, val jwt: String?) {
    val hasExpired: Boolean
        get() = expiryDate.before(Date())

    companion object {
        fun fromResponse(response: EntitlementsWorkerResponse): ExpiringEntitlements = ExpiringEntitlements(
                response.entitlements,
                response.expiryDate ?: Date(Date().time + days(1L)),
                response.jwt
        )
    }
}
