package fi.selbenix.maggio.library.event

import com.samskivert.mustache.Mustache

/**
 * Wraps the values of the analytics event `context` so that they are rendered as JSON.
 * Plug this context into a Mustache.compile(...).execute(context) call to get JSON items rendered to Mustache value
 */
internal class JsonificatorContext(private val sourceContext: Map<String, Any?>) : HashMap<String, Any?>() {

	/**
	 * Fixed at construction; the inherited HashMap itself stays empty and every lookup goes to
	 * sourceContext.
	 */
	override val size: Int = sourceContext.size

	override fun isEmpty(): Boolean {
		return sourceContext.isEmpty()
	}

	override fun get(key: String): Any? {
		val result = sourceContext[key]

		// A direct key hit wins; otherwise "user.id" is looked up as id inside the map under user.
		return if (result != null) {
			wrapValue(result)
		} else {
			// Resolve dotted keys through nested maps
			val keys = key.split(".")
			var context: Map<String, Any?>? = sourceContext
			var value: Any? = null

			for (keyItem in keys) {
				value = context?.get(keyItem)
				if (value is Map<*, *>) {
					context = value as? Map<String, Any?>
				} else {
					context = null
				}
			}

			wrapValue(value)
		}
	}

	/**
	 * Returns true only if every segment before the last names a nested map and the last segment
	 * exists in it.
	 */
	override fun containsKey(key: String): Boolean {
		return when (sourceContext.containsKey(key)) {
			true -> {
				true
			}
			false -> {
				val keys = key.split(".")
				var context: Map<String, Any?> = sourceContext

				for (keyItem in keys) {
					if (context.containsKey(keyItem)) {
						if (keyItem != keys.last()) {
							val childContext = context[keyItem]
							if (childContext is Map<*, *>) {
								context = childContext as? Map<String, Any?> ?: return false
							} else {
								return false
							}
						}
					} else {
						return false
					}
				}

				return true
			}
		}
	}

	override fun containsValue(value: Any?): Boolean {
		return sourceContext.containsValue(value)
	}


	/**
	 * Iterables keep iteration for Mustache sections; other values print as JSON.
	 */
	private fun wrapValue(result: Any?): Any? {
		return when (result) {
			null -> {
				null
			}
			is Mustache.Lambda -> {
				result
			}
			is Iterable<*> -> {
				AnalyticsJsonWrapperArray(result)
			}
			else -> {
				AnalyticsJsonWrapper(result)
			}
		}
	}
}
