package fi.selbenix.maggio.library.model

object AppInfoProviderHolder {
    /**
     * Set by MaggioStandaloneApp once the advertising identifier is known; null before.
     */
    var appInfoProvider: AppInfoProvider? = null
}
