/*
 * Wraps one value so that its toString yields JSON-escaped text for insertion into a Mustache
 * template.
 */
package fi.selbenix.maggio.library.event

import com.google.gson.Gson
import com.samskivert.mustache.Mustache

internal class AnalyticsJsonWrapper(private val obj: Any?) {
	private val gson = Gson()

	override fun toString(): String {
		return toJson(obj).toString()
	}

	private fun toJson(it: Any?): Any? {
		return when {
			it == null -> null
			it is Mustache.Lambda -> it
			it is String -> {
				// Gson quotes and escapes the string; stripping the outer quotes leaves only the
				// escaped content, e.g. a"b becomes a\"b.
				gson.toJson(it).removeSuffix("\"").removePrefix("\"")
			}
			it.javaClass.isPrimitive -> {
				it
			}
			else -> {
				gson.toJson(it)
			}
		}
	}
}
