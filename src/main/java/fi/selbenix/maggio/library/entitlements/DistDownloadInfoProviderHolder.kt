package fi.selbenix.maggio.library.entitlements

/**
 * Singleton holder for the download info provider
 */
object DistDownloadInfoProviderHolder {
    /**
     * Stays null until assigned, so readers must handle its absence.
     */
    var downloadInfoProvider: DistDownloadInfoProvider? = null;
}
