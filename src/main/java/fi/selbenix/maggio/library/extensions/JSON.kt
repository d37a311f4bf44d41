/*
 * Reads an optional string from a JSONObject and turns a missing or blank value into null.
 */
@file:JvmName("JSONKt")

package fi.selbenix.maggio.library.extensions

import org.json.JSONObject

internal fun JSONObject.nonEmptyString(key: String): String? =
    this.optString(key, null)?.let {
        if (it.isBlank()) {
            null
        } else {
            it
        }
    }
