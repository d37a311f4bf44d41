/*
 * Represents access rights as a single flag, which can only be built through the factories for all
 * access or no access.
 */
package fi.selbenix.maggio.library.entitlements

class AccessEntitlements private constructor(
        val accessToEverything: Boolean
) {
    companion object {
        fun allAccessEntitlements(): AccessEntitlements = AccessEntitlements(true)

        fun noAccessEntitlements(): AccessEntitlements = AccessEntitlements(false)
    }
}
