package fi.selbenix.maggio.library.ads

import fi.selbenix.ads.AdManager

object AdManagerHolder {
    /**
     * Check whether the `adManager` is configured and usable
     */
    val isConfigured: Boolean
        get() = adManager != null

    /**
     * Provides access to the `adManager` instance if possible
     */
    fun adManager(): AdManager {
        // Throws until configure has run, and again after invalidate; check isConfigured first
        // where that can happen.
        return adManager ?: throw IllegalStateException("Class not configured")
    }

    /**
     * Initial `adManager` configuration
     */
    fun configure(adManager: AdManager) {
        AdManagerHolder.adManager = adManager
    }

    /**
     * Explicitly disables the `adManager` reference
     */
    fun invalidate() {
        adManager = null
    }

    private var adManager: AdManager? = null
}
