/*
 * Backs the purchased-products gateway with a UserProfile set through configure; until then reads
 * return null and writes are silently dropped.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

internal object UserProfilePurchasedProductsGateway : PurchasedProductsGateway {

    private var userProfile: UserProfile? = null

    fun isConfigured(): Boolean {
        return userProfile != null
    }

    /**
     * Replaces any earlier profile, so later reads and writes target the new one.
     */
    fun configure(userProfile: UserProfile) {
        this.userProfile = userProfile
    }

    override fun getPurchasedProducts(): InAppPurchaseDescriptions? {
        return userProfile?.inAppPurchaseDescriptions
    }

    override fun setPurchasedProducts(descriptions: InAppPurchaseDescriptions?) {
        userProfile?.inAppPurchaseDescriptions = descriptions
    }
}
