/*
 * Holds the user's entitlements and answers access and JWT queries from them. It loads them from
 * the cache file at construction and refreshes them through the worker gateway. A refresh needs a
 * bearer token from TokenGateway; when there is none, the stored entitlements are forgotten
 * instead. Each fetch is numbered, and only the newest completion updates state, rewrites the
 * cache, stores any refreshed bearer token and notifies listeners and waiting JWT callbacks.
 * Access queries start a refresh when entitlements are missing or expired, but they answer from
 * the current state.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.maggio.library.catalog.CatalogEntry
import fi.selbenix.richiekit.Helpers
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import java.io.File
import java.net.URL

class EntitlementsWorkerEntitlementsProvider(
        entitlementsWorkerUrl: URL,
        appdataNetworking: IAppdataNetworking,
        private val bearerTokenGateway: TokenGateway,
        private val cacheFile: File) : IssueAccessInformationProvider, JwtProvider {

    private val entitlementsGateway = EntitlementsWorkerNetworkGateway(entitlementsWorkerUrl, appdataNetworking)
    private val listeners = arrayListOf<IssueAccessInformationProvider.Listener>()

    /**
     * Callbacks waiting for a JWT. Every success or error notification drains the list, and so
     * does forgetting entitlements.
     */
    private val waitingJwtRequestCallbacks = arrayListOf<(String?, JwtProvider.Exception?) -> Unit>()
    /**
     * Incremented for each fetch. A completion whose captured number no longer matches belongs to
     * a superseded request.
     */
    private var promiseCounter = 0
    private var entitlements: ExpiringEntitlements? = null

    /**
     * Returns the JWT even after it has expired; provideValidJwt uses unexpiredJwt instead.
     */
    override fun getJwt(): String? = entitlements?.jwt

    private val unexpiredJwt: String?
        get() = if (entitlements?.hasExpired == false)
            entitlements?.jwt
        else
            null

    init {
        loadCachedEntitlements()
    }

    fun refreshEntitlementsIgnoringExpiry() {
        startNetworkUpdate()
    }

    fun userSignIn() {
        refreshEntitlementsIgnoringExpiry()
    }

    /**
     * If no bearer token exists, the refresh calls forgetOldEntitlements again. That second call
     * does nothing because entitlements are already null.
     */
    fun userSignOut() {
        forgetOldEntitlements()
        refreshEntitlementsIgnoringExpiry()
    }

    fun refreshEntitlements(completion : ((Boolean) -> Unit)? = null) {
        refreshEntitlementsIfExpired(completion)
    }

    fun forceRefreshOfEntitlements() {
        refreshEntitlementsIfExpired(null)
    }

    /**
     * Completion receives true only when a fetch actually started. It receives false when the
     * entitlements are still valid or when no bearer token is available.
     */
    private fun refreshEntitlementsIfExpired(completion : ((Boolean) -> Unit)? = null){
        if(entitlements?.hasExpired == true || entitlements == null){
            val updateStarted = startNetworkUpdate()
            completion?.invoke(updateStarted)
        }else{
            completion?.invoke(false)
        }
    }


    /**
     * Clears memory and cache, then reports success. Listeners therefore see no access, and
     * waiting JWT callbacks receive a null JWT with no error.
     */
    fun forgetOldEntitlements() {
        if (entitlements != null) {
            deleteCachedEntitlements()
            notifyListenersOfSuccess()
        }
    }

    /**
     * The callback is queued before anything else, so it is delivered together with any other
     * waiting callbacks. When a fetch starts, it waits for that fetch's outcome.
     */
    override fun provideValidJwt(completion: (String?, JwtProvider.Exception?) -> Unit) {
        waitingJwtRequestCallbacks += completion

        // if we can immediately provide a jwt, notify callbacks and return
        val validJwt = unexpiredJwt
        if (validJwt != null) {
            notifyWaitingJwtRequestingCallbacks(validJwt, null)
            return
        }

        // can't continue if we can't update
        if (!startNetworkUpdate()) {
            // This is reached only without a bearer token. If expired entitlements existed, the
            // forget step has already delivered null with no error to every waiting callback, this
            // one included.
            notifyWaitingJwtRequestingCallbacks(null, JwtProvider.Exception("could not start update"))
        }
    }

    override fun jwtHasExpired() {
        startNetworkUpdate()
    }

    /**
     * The answer reflects entitlements as they stand when control returns from starting any
     * refresh.
     */
    override fun accessToEverything(): IssueAccess {
        refreshEntitlementsIfExpired()
        if (entitlements?.entitlements?.accessToEverything == true)
            return IssueAccess.HAS_ACCESS
        return IssueAccess.NO_ACCESS
    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        return accessToEverything()
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        return accessToEverything()
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    override fun getIdentifier(): EntitlementsSource = EntitlementsSource.LOGIN

    // Internal
    private fun loadCachedEntitlements() {
        val serializedEntitlements = Helpers.loadStringFromDisk(cacheFile) ?: return
        val entitlementsWorkerResponse = EntitlementsWorkerResponse.response(serializedEntitlements) ?: return
        entitlements = ExpiringEntitlements.fromResponse(entitlementsWorkerResponse)
    }

    private fun startNetworkUpdate(): Boolean {
        val bearerToken = bearerTokenGateway.token
        if (bearerToken != null) {
            fetchEntitlements(bearerToken)
            return true
        } else {
            forgetOldEntitlements()
            return false
        }
    }

    private fun fetchEntitlements(bearerToken: String) {
        val invalidUpdatePromiseCounter = ++promiseCounter

        // results of requests superseded by a newer one are ignored
        entitlementsGateway.entitlements(bearerToken, entitlements?.jwt).successUi {
            when (invalidUpdatePromiseCounter) {
                promiseCounter -> {
                    // The serialized text is cached as it is, so the next loadCachedEntitlements
                    // rebuilds the same entitlements from it.
                    val (entitlementsWorkerResponse, serializedData) = it
                    entitlements = ExpiringEntitlements.fromResponse(entitlementsWorkerResponse)
                    cacheEntitlementsData(serializedData)
                    // A refreshed token replaces the stored bearer token for later fetches.
                    entitlementsWorkerResponse.refreshedToken?.let {
                        bearerTokenGateway.token = it
                    }
                    notifyListenersOfSuccess()
                }
            }
        }.failUi {
            // Errors from superseded requests are dropped, so waiting JWT callbacks stay queued
            // for the newest request's result.
            when (invalidUpdatePromiseCounter) {
                promiseCounter -> {
                    notifyListenersOfError(it)
                }
            }
        }
    }

    private fun cacheEntitlementsData(serializedResponse: String) {
        Helpers.saveStringToDisk(cacheFile, serializedResponse)
    }

    private fun deleteCachedEntitlements() {
        entitlements = null
        // The cache is emptied by writing an empty string, not by removing the file.
        cacheEntitlementsData("")
    }

    private fun notifyListenersOfSuccess() {
        // Listeners are iterated over a copy, so they may add or remove listeners while being
        // notified.
        listeners.toList().forEach { it.issueAccessInformationProviderDidUpdateAccessInformation(this) }

        notifyWaitingJwtRequestingCallbacks(entitlements?.jwt, null)
    }

    private fun notifyListenersOfError(e: Exception) {
        listeners.toList().forEach { it.issueAccessInformationUpdateDidFailWithError(this, e) }

        notifyWaitingJwtRequestingCallbacks(null, JwtProvider.Exception("could not get token"))
    }

    private fun notifyWaitingJwtRequestingCallbacks(jwt: String?, exception: JwtProvider.Exception?) {
        // Cleared before calling, so a callback queued meanwhile waits for the next notification.
        val callbacks = waitingJwtRequestCallbacks.toList()
        waitingJwtRequestCallbacks.clear()
        callbacks.forEach { it.invoke(jwt, exception) }
    }
}
