/*
 * Identifies which mechanism supplied the user's entitlements.
 */
package fi.selbenix.maggio.library.entitlements

enum class EntitlementsSource {
    NONE, IAP, LOGIN
}
