/*
 * Splits a URL's query string on '&' and then '=' into key/value pairs, in order and without
 * decoding escapes.
 */
@file:JvmName("URLKt")

package fi.selbenix.maggio.library.extensions

import fi.selbenix.richiekit.Log

import java.net.URL

/**
 * Returns a list of query parameters from the URL.
 */
fun URL.queryParams(): List<QueryKeyValuePair> {
    val queryParams = mutableListOf<QueryKeyValuePair>()

    // A null or blank query returns an empty list.
    this.query?.let { query ->
        if (query.isBlank()) {
            return queryParams
        }
        val queryComponents = query.split("&")
        queryComponents.forEach {
            val element = it.split("=")
            // "a=b=c" splits into three parts and is logged and skipped; "a" gives a null value,
            // "a=" gives "", and an empty component from "&&" gives key "".
            if (element.size > 2) {
                // no nested query parameters currently supported
                Log.warn("Unsupported component size: ${element.size} ($it)")
            } else {
                val key = element[0]
                val value = if (element.size == 2) element[1] else null
                queryParams.add(QueryKeyValuePair(key, value))
            }
        }
    }

    return queryParams
}
