/*
 * Holds one process-wide IapVerifyEntitlementsProvider that configure must set before any getter
 * is used. The getter method and the property both check initialization first, so reading too
 * early throws a plain exception instead of a lateinit error. Calling configure again replaces the
 * instance.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.maggio.library.model.IapProducts
import java.io.File
import java.net.URL

object IapVerifyEntitlementsProviderHolder {

    private lateinit var _iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider

    fun isConfigured(): Boolean {
        return this::_iapVerifyEntitlementsProvider.isInitialized
    }

    fun getIapVerifyEntitlementsProvider() : IapVerifyEntitlementsProvider {
        if (isConfigured()) {
            return _iapVerifyEntitlementsProvider
        } else {
            throw Exception("class not configured")
        }
    }

    val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider
        @JvmName("iapVerifyEntitlementsProvider") get() = getIapVerifyEntitlementsProvider()

    fun configure(iapVerifyUrl: URL,
                  appdataNetworking: IAppdataNetworking,
                  iapProducts: IapProducts,
                  purchasedProductsGateway: PurchasedProductsGateway,
                  cacheFile: File) {
        _iapVerifyEntitlementsProvider = IapVerifyEntitlementsProvider(iapVerifyUrl,
            appdataNetworking, iapProducts, purchasedProductsGateway, cacheFile)
    }
}
