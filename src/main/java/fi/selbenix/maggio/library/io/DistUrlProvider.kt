package fi.selbenix.maggio.library.io

import android.net.Uri

import fi.selbenix.maggio.library.io.model.AppConfig

import java.net.MalformedURLException
import java.net.URL

/**
 * A helper class to provide the base URLs for the distribution service.
 *
 */
internal object DistUrlProvider {
    private val baseUrl = DIST_BASE_URL + "dist/"

    // base url with product name appended when configured
    private var baseUrlWithProduct: String? = null

    /**
     * A null serverName leaves any earlier configured value unchanged.
     */
    fun configure(appConfig: AppConfig) {
        appConfig.serverName?.let {
            baseUrlWithProduct = baseUrl + it
        }
    }

    /**
     * Returns a URL for the authorization endpoint or throws [MalformedURLException] if
     * it could not be constructed
     */
    @Throws(MalformedURLException::class)
    fun getAuthorizationUrl(): URL =
        urlFromBaseUrl("v3/issues_authorization.json")

    /**
     * Returns a URL for the download info endpoint or throws [MalformedURLException] if
     * it could not be constructed
     */
    @Throws(MalformedURLException::class)
    fun getDownloadInfoUrl(): URL =
        urlFromBaseUrl("v3/download_info.json")

    @Throws(MalformedURLException::class)
    private fun urlFromBaseUrl(path: String): URL {
        // Calling either URL getter before configure throws IllegalStateException, not
        // MalformedURLException.
        val urlBase = baseUrlWithProduct ?: throw IllegalStateException("not configured")

        // appendEncodedPath adds the path without re-encoding, e.g. ".../dist/name" plus
        // "v3/download_info.json" gives ".../dist/name/v3/download_info.json".
        val url: Uri = Uri.parse(urlBase)
            .buildUpon()
            .appendEncodedPath(path)
            .build()

        return URL(url.toString())
    }
}
