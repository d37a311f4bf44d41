/*
 * Holds one shared provider instance, null until something assigns it.
 */
package fi.selbenix.maggio.library.entitlements

object DistEntitlementsProviderHolder {
    var distEntitlementsProvider: DistEntitlementsProvider? = null
}
