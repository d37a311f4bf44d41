/*
 * Lists three request kinds: registration, deregistration and acknowledgement.
 */
package fi.selbenix.maggio.library.notifications

enum class RequestType {
    REGISTER,
    DEREGISTER,
    ACKNOWLEDGE,
}
