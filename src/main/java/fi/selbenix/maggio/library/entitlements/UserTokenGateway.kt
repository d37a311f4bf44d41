/*
 * Reads and writes the auth token on a UserProfile set by configure, which must run first or any
 * access throws.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

internal object UserTokenGateway : TokenGateway {

    private lateinit var userProfile: UserProfile

    fun configure(userProfile: UserProfile) {
        this.userProfile = userProfile
    }

    override fun getToken(): String? {
        // Strips the "MaggioBearer " prefix, e.g. "MaggioBearer abc" gives "abc"; a null
        // authorization gives null.
        return userProfile.authorization?.replace("MaggioBearer ", "")
    }

    override fun setToken(value: String?) {
        userProfile.setTokenAuthorization(value)
    }
}
