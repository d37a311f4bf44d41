/*
 * Rewrites an image URL so that its width, height and mode query parameters match a requested size
 * and scale mode. Other parameters keep their original order, and the three new ones are appended
 * at the end. Results are memoized per URL, size and mode in an LRU cache; a malformed URL is
 * logged, returned unchanged and not cached.
 */
@file:JvmName("ScaledCoverUrlProvider")

package fi.selbenix.maggio.library.ui

import android.support.v4.util.LruCache
import fi.selbenix.maggio.library.extensions.QueryKeyValuePair
import fi.selbenix.maggio.library.extensions.queryParams
import fi.selbenix.maggio.library.util.queryStringFromQueryParams
import fi.selbenix.richiekit.IntSize
import fi.selbenix.richiekit.Log
import java.net.MalformedURLException
import java.net.URL

/**
 * The capacity counts entries, since sizes are not overridden, and lookups rely on
 * CoverUrlCacheKey equality.
 */
private val urlCache = LruCache<CoverUrlCacheKey, String>(1024)

internal fun getScaledCoverUrl(imageUrl: String, targetSize: IntSize, mode: ScaledImageMode): String {
    val cacheKey = CoverUrlCacheKey(imageUrl, targetSize, mode)
    val cachedUrl = urlCache.get(cacheKey)
    cachedUrl?.let { return it }

    val url: URL
    try {
        url = URL(imageUrl)
    } catch (e: MalformedURLException) {
        Log.error(e)
        return imageUrl
    }

    val queryParams = queryParamsByModifyingOriginalParams(url, targetSize, mode)
    val queryString = queryStringFromQueryParams(queryParams)

    val newUrl = urlStringByReplacingQueryStringInUrl(url, queryString)
    urlCache.put(cacheKey, newUrl)

    return newUrl
}

private fun queryParamsByModifyingOriginalParams(url: URL, size: IntSize, mode: ScaledImageMode): List<QueryKeyValuePair> {
    val newQueryParams = mutableListOf<QueryKeyValuePair>()
    // Example: params [a=1, width=10] with size 200x300 and FIT give [a=1, width=200, height=300,
    // mode=fit].
    for (queryParam in url.queryParams()) {
        when (queryParam.key) {
            "width", "height", "mode" -> continue
        }
        newQueryParams.add(queryParam)
    }
    newQueryParams.add(QueryKeyValuePair("width", size.width.toString()))
    newQueryParams.add(QueryKeyValuePair("height", size.height.toString()))
    newQueryParams.add(QueryKeyValuePair("mode", mode.libpixelAdjustMode))

    return newQueryParams
}

private fun urlStringByReplacingQueryStringInUrl(url: URL, newQueryString: String): String {
    val originalUrl = url.toString()
    val originalQuery = url.query
    // Only the text between the first '?' and the end of the original query is replaced, so
    // anything after the query, such as a '#' fragment, is kept; without a query, '?' and the new
    // string are appended.
    return if (!originalQuery.isNullOrBlank()) {
        originalUrl.replaceRange(originalUrl.indexOf('?') + 1, originalUrl.indexOf('?') + 1 + originalQuery.length, newQueryString)
    } else {
        "$originalUrl?$newQueryString"
    }
}
