/*
 * Keeps one process-wide entitlements provider, built by configure from the worker URL,
 * networking, user profile and cache file. Asking for the provider before configure throws.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.maggio.library.UserProfile
import java.io.File
import java.net.URL

object EntitlementsWorkerEntitlementsProviderHolder {

    var isConfigured: Boolean = false
        private set

    private var provider: EntitlementsWorkerEntitlementsProvider? = null

    fun entitlementsWorkerEntitlementsProvider(): EntitlementsWorkerEntitlementsProvider =
        provider ?: throw Exception("class not initialized")

    fun configure(entitlementsWorkerUrl: URL, appdataNetworking: IAppdataNetworking, userProfile: UserProfile, cacheFile: File) {
        // The shared token gateway receives the profile before the provider that uses it is built.
        UserTokenGateway.configure(userProfile)
        provider = EntitlementsWorkerEntitlementsProvider(entitlementsWorkerUrl, appdataNetworking, UserTokenGateway, cacheFile)
        isConfigured = true
    }
}
