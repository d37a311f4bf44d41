/*
 * Holds an authorization blob with its entitlements and expiry; hasExpired checks the current
 * clock on every read.
 */
package fi.selbenix.maggio.library.entitlements

import java.util.Date

data class DistAuthorization(
    val entitlements: IssueAccessEntitlements,
    val blob: String,
    val expires: Date
) {
  val hasExpired: Boolean
    get() = Date().after(expires)
}
