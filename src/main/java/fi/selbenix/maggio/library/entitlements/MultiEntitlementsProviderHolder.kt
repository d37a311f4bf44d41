package fi.selbenix.maggio.library.entitlements

/**
 * Keeps a shared reference to the configured MultiEntitlementsProvider
 */
object MultiEntitlementsProviderHolder {
    private var _multiEntitlementsProvider: MultiEntitlementsProvider? = null

    /**
     * Check this before getMultiEntitlementsProvider, which throws when unconfigured.
     */
    fun isConfigured() = _multiEntitlementsProvider != null

    /**
     * Returns the configured MultiEntitlementsProvider, will throw an exception if it is not configured
     */
    fun getMultiEntitlementsProvider() = _multiEntitlementsProvider ?: throw Exception("class not configured")

    val multiEntitlementsProvider: MultiEntitlementsProvider
        @JvmName("multiEntitlementsProvider") get() = getMultiEntitlementsProvider()

    /**
     * Configures the MultiEntitlementsProvider. Needs to be done before trying to access it.
     */
    fun configure(providers: List<IssueAccessInformationProvider>) {
        // Each call replaces the previous provider. The old one stays registered as a listener on
        // its children.
        _multiEntitlementsProvider = MultiEntitlementsProvider(providers)
    }
}
