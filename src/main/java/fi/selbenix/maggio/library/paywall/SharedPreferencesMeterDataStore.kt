/*
 * Saves meter data as one JSON object string per key in the default SharedPreferences. Only Long,
 * Int and string-array values survive a round trip. Other value types are skipped on write and are
 * dropped with a warning on read.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import fi.selbenix.richiekit.Log

import org.json.JSONArray
import org.json.JSONObject

class SharedPreferencesMeterDataStore(context: Context) : MeterDataStore {
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override operator fun get(key: String): Map<String, Any>? {
        // get JSON dictionary
        val json = prefs.getString(key, null) ?: return null
        // This throws JSONException if the stored string is not a JSON object, and nothing here
        // catches it.
        val jsonObject = JSONObject(json)

        // parse to map
        val map = mutableMapOf<String, Any>()
        for (it in jsonObject.keys()) {
            val value = jsonObject[it]
            when (value) {
                is Long -> {
                    map[it] = value
                }
                is Int -> {
                    map[it] = value
                }
                is JSONArray -> {
                    val arr = mutableListOf<String>()
                    for (i in 0 until value.length()) {
                        // Each element is cast to String, so an array that holds numbers throws
                        // ClassCastException.
                        arr.add(value.get(i) as String)
                    }

                    map[it] = arr.toTypedArray()
                }
                else -> {
                    Log.warn("Unknown type for value: $value")
                }
            }
        }
        return map
    }

    override operator fun set(key: String, map: Map<String, Any>?) {

        // store map as null
        if (map == null) {
            // Putting a null string removes the key, so get returns null for it afterwards.
            prefs
                .edit()
                .putString(key, null)
                .apply()
            return
        }

        // convert to JSON object
        val jsonObject = JSONObject()
        for (keyName in map.keys) {
            when (val value = map[keyName]) {
                is Long -> {
                    jsonObject.put(keyName, value)
                }
                is Int -> {
                    jsonObject.put(keyName, value)
                }
                is Array<*> -> {
                    // Elements are stored as they are, but get can read back only string elements.
                    val jsonArray = JSONArray()
                    for (item in value) {
                        jsonArray.put(item)
                    }
                    jsonObject.put(keyName, jsonArray)
                }
            }
        }

        // store JSON dictionary
        val jsonString = jsonObject.toString()
        prefs
            .edit()
            .putString(key, jsonString)
            .apply()
    }
}
