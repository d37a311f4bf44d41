/*
 * Callback receiving optional download info or an error.
 */
package fi.selbenix.maggio.library.entitlements

interface DownloadInfoCallback {
    fun completion(downloadInfo: DistDownloadInfo?, error: Exception?)
}
