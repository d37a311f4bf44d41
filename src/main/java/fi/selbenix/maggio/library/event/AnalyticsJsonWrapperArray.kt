/*
 * Lets Mustache iterate the wrapped collection while its toString renders the whole collection as
 * one JSON array.
 */
package fi.selbenix.maggio.library.event

import com.google.gson.Gson

internal class AnalyticsJsonWrapperArray<T>(private val iterable: Iterable<T>) : Iterable<T> by iterable {
	private val gson = Gson()

	override fun toString(): String {
		return gson.toJson(iterable)
	}
}
