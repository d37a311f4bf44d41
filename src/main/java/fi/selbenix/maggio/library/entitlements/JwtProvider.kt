/*
 * Contract for reading a JWT, or receiving one or an exception through a callback.
 */
package fi.selbenix.maggio.library.entitlements

interface JwtProvider {
    fun getJwt(): String?
    fun provideValidJwt(callback: (jwt: String?, exception: Exception?) -> Unit)
    fun jwtHasExpired()

    class Exception(message: String) : kotlin.Exception(message)
}
