/*
 * Keeps the user's entitlement authorization in memory, fetches it through DistNetworkGateway and
 * caches the raw response in cacheFile, then answers issue, product and everything-access queries
 * from it. On construction the cached response is read on the background executor and applied
 * through mainThreadExecutor, but only if no authorization has arrived by then. Each network
 * update is tagged with a counter, so only the latest request's success or failure is applied.
 * Results update listeners and drain the queued authorizationBlob callbacks. BAD_CREDENTIALS or
 * invalid entitlements sign out, which clears the profile credentials, product access information
 * and the cache.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.catalog.CatalogEntry
import fi.selbenix.maggio.library.entitlements.DistAuthorizationResponseProcessor.Result.BAD_CREDENTIALS
import fi.selbenix.maggio.library.entitlements.DistAuthorizationResponseProcessor.Result.OK
import fi.selbenix.maggio.library.entitlements.EntitlementsSource.LOGIN
import fi.selbenix.maggio.library.entitlements.IssueAccess.HAS_ACCESS
import fi.selbenix.maggio.library.entitlements.IssueAccess.NO_ACCESS
import fi.selbenix.maggio.library.entitlements.IssueAccess.UNKNOWN
import fi.selbenix.maggio.library.entitlements.IssueAccessInformationProvider.Listener
import fi.selbenix.maggio.library.ui.ProductAccessInformationProvider
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.Log
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

class DistEntitlementsProvider constructor(
    private val userProfile: UserProfile,
    issuesAuthorizationUrl: URL,
    appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val responseProcessor: DistAuthorizationResponseProcessor,
    internal val cacheFile: File,
    internal val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor,
) : AuthorizationBlobProvider, IssueAccessInformationProvider {

    override fun getIdentifier() = LOGIN

    /**
     * Null means nothing has been loaded or the user signed out, and every access query then
     * answers UNKNOWN.
     */
    internal var authorization: DistAuthorization? = null
    /**
     * Raised once per startNetworkUpdate. Each callback compares it with the value it captured.
     * For example, if request A gets 1 and request B gets 2, A completing after B started finds 2
     * and is ignored.
     */
    private var promiseCounter: Int = 0
    private val entitlementsGateway = DistNetworkGateway(
        userProfile,
        issuesAuthorizationUrl,
        appdataNetworking,
        jwtProvider,
        mainThreadExecutor,
        backgroundExecutor,
    )
    private val listeners: MutableList<Listener> = mutableListOf()
    /**
     * Completions from authorizationBlob that wait for the next applied result, whether from the
     * network or the cache load.
     */
    private val waitingAuthorizationBlobCallbacks: MutableList<(String?, Exception?) -> Unit> = mutableListOf()

    private val productAccessInformationProvider: ProductAccessInformationProvider = ProductAccessInformationProvider.INSTANCE

    init {
        // Loading is asynchronous, so queries made right after construction can still return
        // UNKNOWN.
        loadCachedAuthorization()
    }

    fun refreshEntitlements() {
        when {
            // Check if existing authorization is valid. If not, start network update. If yes,
            // then don't needlessly hit network.
            authorization?.hasExpired ?: true -> startNetworkUpdate()
            else -> Unit
        }
    }

    fun refreshEntitlementsIgnoringExpiry() {
        startNetworkUpdate()
    }

    /**
     * The purchase details are passed to the gateway as the entitlement groups of the request.
     */
    fun refreshEntitlements(purchaseDetails: String) {
        startNetworkUpdate(purchaseDetails)
    }

    /**
     * Credentials, product access and cache are cleared before the new update starts.
     */
    fun onSignOut() {
        signOut()
        startNetworkUpdate()
    }

    /**
     * A stale or missing authorization queues the completion and starts a fresh update on every
     * such call. Only the newest request's result, or the cache load, drains the queue.
     */
    override fun authorizationBlob(completion: (String?, Exception?) -> Unit) {
        when {
            // Use existing authorization if one is still valid.
            authorization != null && !authorization!!.hasExpired -> {
                completion(authorization?.blob, null)
            }
            else -> {
                waitingAuthorizationBlobCallbacks.add(completion)
                startNetworkUpdate()
            }
        }
    }

    override fun accessToEverything(): IssueAccess {
        val authorization = authorization ?: return UNKNOWN

        return when (authorization.entitlements.accessToEverything) {
            true -> HAS_ACCESS
            else -> NO_ACCESS
        }
    }

    /**
     * The everything flag takes precedence, and the per-entry check runs only when it is false.
     */
    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        val authorization = authorization ?: return UNKNOWN
        return when {
            authorization.entitlements.accessToEverything -> HAS_ACCESS
            authorization.entitlements.hasAccessToCatalogEntry(catalogEntry) -> HAS_ACCESS
            else -> NO_ACCESS
        }
    }

    /**
     * Unlike accessToIssue, this does not fall back to accessToEverything.
     */
    override fun accessToProduct(productTag: String): IssueAccess {
        val authorization = authorization ?: return UNKNOWN

        return when (authorization.entitlements.hasAccessToAllOfProduct(productTag)) {
            true -> HAS_ACCESS
            else -> NO_ACCESS
        }
    }

    /**
     * Duplicates are ignored, so each listener gets one callback per update.
     */
    override fun addAccessInformationUpdatesListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun startNetworkUpdate(entitlementGroups: String? = null) {
        promiseCounter += 1
        val currentPromiseCounter: Int = promiseCounter

        entitlementsGateway.entitlements(entitlementGroups)
            .successUi { result ->
                if (currentPromiseCounter == promiseCounter) {
                    val response = result.response
                    val responseString = result.responseString
                    handleResponse(response, didTryAuthentication = result.didTryAuthentication)
                    // The raw response is stored so that a later construction can restore it
                    // through loadCachedAuthorization.
                    cacheEntitlementsData(responseString)
                    notifyListenersOfSuccess()
                }
            }.failUi { result ->
                if (currentPromiseCounter == promiseCounter) {
                    // Authorization request fails
                    when {
                        result.didTryAuthentication -> {
                            when (result.error) {
                                DistNetworkGateway.Error.ENTITLEMENTS_INVALID -> {
                                    // Maggio backend is queried with credentials, remove credentials.
                                    signOut()
                                }
                                DistNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                                    // Notify token provider about expiration so a new one can be created.
                                    jwtProvider?.jwtHasExpired()
                                    // An expired result keeps the current authorization but resets
                                    // product access information.
                                    resetProductAccessInformation()
                                }
                                else -> {
                                    Log.warn { result.toString() }
                                }
                            }
                        }
                        else -> {
                            // No authentication was attempted; invalid entitlements still clear the credentials.
                            if (result.error == DistNetworkGateway.Error.ENTITLEMENTS_INVALID) {
                                signOut()
                            } else {
                                Log.warn{ result.error.toString() }
                            }
                        }
                    }
                    // Every failure that passes the counter check reaches listeners and waiting
                    // callbacks with the error's exception, whichever branch ran above.
                    notifyListenersOfError(result.error.exception)
                }
            }
    }

    private fun signOut() {
        userProfile.clearAuthorization()
        // Clear product access information along with the stored credentials and cache.
        resetProductAccessInformation()
        deleteCachedEntitlements()
    }

    private fun resetProductAccessInformation() {
        // The cast picks the String? overload of setProductAccessInformation.
        productAccessInformationProvider.setProductAccessInformation(null as String?)
    }

    private fun loadCachedAuthorization() {
        backgroundExecutor.execute {
            val cachedData = Helpers.loadStringFromDisk(cacheFile)
            // Attempt to use cached data if previous authorization details are otherwise not available.
            val response = cachedData?.let { DistAuthorizationResponseParser.parseResponse(it) }
            mainThreadExecutor.execute {
                // A network result applied before the cache finished loading wins, and the cached
                // data is then discarded.
                if (response != null && authorization == null) {
                    handleResponse(response, null)
                    // Only waiting callbacks are told here. Listeners are not notified for cached
                    // data.
                    notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
                }
            }
        }
    }

    /**
     * Authorization is assigned before processing, so a BAD_CREDENTIALS result briefly sets it and
     * then signOut nulls it again.
     */
    internal fun handleResponse(response: DistAuthorizationResponse, didTryAuthentication: Boolean?) {
        authorization = response.authorization

        val result = responseProcessor.processResponse(response, didTryAuthentication)

        when (result) {
            OK -> {
                val maggioBearerToken = response.maggioBearerToken
                // A null or blank bearer token leaves the stored authorization untouched.
                if (!maggioBearerToken.isNullOrBlank()) {
                    userProfile.setTokenAuthorization(maggioBearerToken)
                }
            }
            // Credentials were rejected; clear them together with cached entitlements.
            BAD_CREDENTIALS -> signOut()
            else -> Log.warn { "Could not handle result: $result" }
        }
    }

    private fun cacheEntitlementsData(responseData: String?) {
        backgroundExecutor.execute {
            Helpers.saveStringToDisk(cacheFile, responseData)
        }
    }

    private fun deleteCachedEntitlements() {
        // Delete in-memory authorization together with the cached data.
        authorization = null
        // The cache file is overwritten on the background executor rather than removed.
        cacheEntitlementsData("")
    }

    private fun notifyListenersOfSuccess() {
        // Iterating a copy lets a listener add or remove listeners from inside its callback.
        listeners.toList().forEach { listener ->
            listener.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }
        // The blob is read after handleResponse, so it is null if that response caused a sign-out.
        notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
    }

    private fun notifyListenersOfError(exception: Exception) {
        listeners.toList().forEach { listener ->
            listener.issueAccessInformationUpdateDidFailWithError(this, exception)
        }
        notifyWaitingAuthorizationBlobCallbacks(null, exception)
    }

    /**
     * Delivers one outcome to all queued authorizationBlob completions, either a blob or an
     * exception, and empties the queue.
     */
    internal fun notifyWaitingAuthorizationBlobCallbacks(authorizationBlob: String?, exception: Exception?) {
        // Copy then clear before calling. Callbacks added while this runs wait for the next notification.
        val callbacks = waitingAuthorizationBlobCallbacks.toList()
        waitingAuthorizationBlobCallbacks.clear()
        callbacks.forEach { callback ->
            callback(authorizationBlob, exception)
        }
    }
}
