/*
 * Builds request helpers: a Basic authorization header value from a username and password, and a
 * query string from key/value pairs.
 */
@file:JvmName("NetworkUtils")

package fi.selbenix.maggio.library.util

import android.util.Base64

import fi.selbenix.maggio.library.extensions.QueryKeyValuePair

private const val BASIC_AUTH_PREFIX = "Basic "

fun encodeBasicAuthorization(username: String, password: String): String {
    val credentials = "$username:$password"
    return BASIC_AUTH_PREFIX + Base64.encodeToString(credentials.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
}

/**
 * Pairs are joined with "&" in list order, and a pair whose value is null is written as a bare
 * key, so [("a","1"), ("b", null)] gives "a=1&b"; an empty list gives "". Keys and values are
 * inserted unchanged.
 */
fun queryStringFromQueryParams(queryParams: List<QueryKeyValuePair>): String {
    var queryString = ""

    for ((first, second) in queryParams) {
        if (queryString.isNotEmpty()) {
            queryString += "&"
        }
        queryString += first

        if (second != null) {
            queryString += "=$second"
        }
    }

    return queryString
}
