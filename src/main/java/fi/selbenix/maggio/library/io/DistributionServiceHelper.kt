/*
 * Builds and queues HTTP downloads to the distribution server for app configuration, issues
 * metadata and authentication. The constructor resolves the endpoint into one base URL. If the
 * endpoint is already an http(s) URL it is used as given; otherwise it is put into a template
 * chosen by whether the deployment is a preview. Each request method builds a path and gets a
 * download from getUrlDownloadForPath, which adds the helper's etag and authorization headers. It
 * then sends completion to the caller's callback, queues the download and returns it so the caller
 * can cancel it.
 */
package fi.selbenix.maggio.library.io

import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.login.authentication.Authenticator
import fi.selbenix.maggio.library.util.encodeBasicAuthorization
import fi.selbenix.richiekit.URLDownload
import fi.selbenix.richiekit.interfaces.Cancelable
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

import java.util.Locale

/**
 * A helper class for fetching remote resources from the distribution server,
 * such as app and issues metadata files.
 *
 */
class DistributionServiceHelper @JvmOverloads constructor(
    endpoint: String,
    private val downloadQueue: IUrlDownloadQueue,
    private val authorization: String? = null,
    private val etag: String? = null
) {
    /**
     * For an endpoint "abc", a preview deployment resolves to DIST_BASE_URL +
     * "metadata/compat/preview/abc"; any other deployment resolves to DIST_BASE_URL + "dist/abc".
     */
    private val contentEndpointTemplate =
        if (LibraryDeployment.INSTANCE.isPreview) "${DIST_BASE_URL}metadata/compat/preview/%s"
        else "${DIST_BASE_URL}dist/%s"

    /**
     * Preview deployments use unversioned paths, so the issues path is "issues_metadata.json"
     * instead of "v3/issues_metadata.json".
     */
    private val v3prefix: String =
        if (LibraryDeployment.INSTANCE.isPreview) "" else "v3/"

    /**
     * This must stay below contentEndpointTemplate, because Kotlin initialises properties in the
     * order they are declared.
     */
    private val urlString: String =
        formatEndpoint(endpoint, contentEndpointTemplate)

    /**
     * It is called with the finished download whether or not it succeeded, so the receiver must
     * check its status.
     */
    interface DistributionServiceCallback {
        fun onRequestFinished(download: URLDownload)
    }

    fun performGetAppConfigRequest(
        bundleIdentifier: String,
        clientVersion: String,
        buildVersion: String,
        deviceType: String,
        callback: DistributionServiceCallback
    ): Cancelable {
        // The path is only a query string, so the URL becomes base + "/?bundle_identifier=…"
        // unless base already ends with '/'.
        val urlDownload = getUrlDownloadForPath(
            appConfigPath(bundleIdentifier, clientVersion, buildVersion, deviceType)
        )

        urlDownload.configureCallback(callback)
        downloadQueue.queueDownload(urlDownload)

        return urlDownload
    }

    fun performGetPreviewAppConfigRequest(
        previewIdentifier: String,
        buildVersion: String,
        callback: DistributionServiceCallback,
        deviceType: String
    ): Cancelable {
        val urlDownload = getUrlDownloadForPath(
            previewAppConfigPath(previewIdentifier, buildVersion, deviceType)
        )

        urlDownload.configureCallback(callback)
        downloadQueue.queueDownload(urlDownload)

        return urlDownload
    }

    fun performGetIssuesAnonymousRequest(callback: DistributionServiceCallback): Cancelable =
        performIssuesRequest(callback)

    private fun performIssuesRequest(callback: DistributionServiceCallback): Cancelable {
        val path = String.format(Locale.US, "%sissues_metadata.json", v3prefix)
        val urlDownload = getUrlDownloadForPath(path)

        urlDownload.configureCallback(callback)
        downloadQueue.queueDownload(urlDownload)

        return urlDownload
    }

    fun performAuthenticateRequest(
        username: String,
        password: String,
        callback: DistributionServiceCallback
    ): Cancelable {
        // The credentials are encoded into one header value, then follow the same private request
        // path as the token variant.
        return performAuthenticateRequest(encodeBasicAuthorization(username, password), callback)
    }

    fun performAuthenticateRequest(
        token: String,
        authenticator: Authenticator,
        callback: DistributionServiceCallback
    ): Cancelable {
        // For example, scheme "S" and token "abc" give the header value "S abc".
        val auth = authenticator.authorizationHeaderScheme + " " + token
        return performAuthenticateRequest(auth, callback)
    }

    private fun performAuthenticateRequest(
        authorizationHeader: String,
        callback: DistributionServiceCallback
    ): Cancelable {
        // The trailing slash makes the URL base + "/authenticate/".
        val urlDownload = getUrlDownloadForPath("authenticate/").apply {
            setRequestHeader("Authorization", authorizationHeader)
            // Download the response body regardless of the status code.
            setResponseInterceptor { _, _, _ -> true }
        }

        urlDownload.configureCallback(callback)
        downloadQueue.queueDownload(urlDownload)

        return urlDownload
    }

    /**
     * Every request made by one helper sends the same etag and authorization given to the
     * constructor.
     */
    private fun getUrlDownloadForPath(path: String): URLDownload {
        return configureUrlDownload(urlString, path, downloadQueue, etag, authorization)
    }
}
