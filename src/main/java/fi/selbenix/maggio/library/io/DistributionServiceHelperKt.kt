/*
 * Provides shared helpers for distribution-server downloads. They resolve an endpoint against a
 * template, join a base URL with a path, create an in-memory download with standard headers and
 * pass its completion on to a DistributionServiceCallback. The server base comes from a JVM system
 * property, with a fixed fallback.
 */
@file:JvmName("DistributionServiceHelperKt")

package fi.selbenix.maggio.library.io

import fi.selbenix.richiekit.URLDownload
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

import java.util.Locale

/** The distribution server; the system property fi.selbenix.maggio.dist.baseUrl points it elsewhere. */
internal val DIST_BASE_URL: String = System.getProperty("fi.selbenix.maggio.dist.baseUrl", "https://appdata.publisher.example/")

internal fun configureUrlDownload(
    baseUrl: String,
    path: String,
    downloadQueue: IUrlDownloadQueue,
    eTag: String? = null,
    authorizationCookie: String? = null
): URLDownload {
    // A string that cannot be parsed into a URL throws IllegalStateException rather than returning
    // null.
    val url = URLDownload.getUrlFromString(appendPathToURL(baseUrl, path))
        ?: throw IllegalStateException("Invalid URL.")

    val urlDownload = downloadQueue.urlDownloadFactory.downloadToMemory(url).also {
        // The read timeout is 60000 ms.
        it.setReadTimeout(60000)
        it.setRequestHeader("Accept-Encoding", "gzip; identity")

        // An etag makes the request conditional through If-None-Match.
        eTag?.let { tag ->
            it.setRequestHeader("If-None-Match", tag)
        }

        authorizationCookie?.let { tag ->
            it.setRequestHeader("Authorization", tag)
        }
    }

    return urlDownload
}

private fun appendPathToURL(baseUrl: String?, path: String): String {
    if (baseUrl.isNullOrEmpty()) {
        return "/$path"
    }
    // Exactly one '/' is added unless the base already ends with one: "a" + "b" and "a/" + "b"
    // both give "a/b", while a null or empty base gives "/b".
    return if (baseUrl[baseUrl.length - 1] == '/') "$baseUrl$path" else "$baseUrl/$path"
}


/**
 * The success flag and exception are dropped; the callback gets only the download to inspect.
 */
internal fun URLDownload.configureCallback(callback: DistributionServiceHelper.DistributionServiceCallback) {
    this.setListener(object : URLDownload.Listener() {
        override fun onCompletion(
            download: URLDownload,
            successful: Boolean,
            exception: Exception?
        ) {
            callback.onRequestFinished(download)
        }
    })
}

internal fun formatEndpoint(endpoint: String, template: String): String {
    return if (endpoint.startsWith("http://") ||
        endpoint.startsWith("https://")
    ) {
        endpoint
    } else {
        String.format(Locale.ENGLISH, template, endpoint)
    }
}

/**
 * Values are inserted without URL encoding, and the result starts with '?' so it can be added
 * after the base URL as a query.
 */
internal fun appConfigPath(
    bundleIdentifier: String,
    clientVersion: String,
    buildVersion: String,
    deviceType: String
): String {
    return "?bundle_identifier=$bundleIdentifier" +
        "&client_version=$clientVersion" +
        "&build_version=$buildVersion" +
        "&device_type=$deviceType"
}

/**
 * The value passed as bundleIdentifier is sent as preview_identifier.
 */
internal fun previewAppConfigPath(
    bundleIdentifier: String,
    buildVersion: String,
    deviceType: String
) =
    "?preview_identifier=$bundleIdentifier" +
        "&build_version=$buildVersion" +
        "&device_type=$deviceType"
