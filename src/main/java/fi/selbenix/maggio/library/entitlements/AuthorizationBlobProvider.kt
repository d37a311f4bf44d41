/*
 * Supplies an authorization blob asynchronously, through a callback that receives either the blob
 * or an exception.
 */
package fi.selbenix.maggio.library.entitlements

interface AuthorizationBlobProvider {
    fun authorizationBlob(callback: (String?, Exception?) -> Unit)
}
