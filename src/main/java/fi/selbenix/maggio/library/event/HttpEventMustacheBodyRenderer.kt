/*
 * Renders an analytics template with Mustache against an event context, adding a sha256 lambda
 * and, when asked, JSON-escaping every looked-up value.
 */
package fi.selbenix.maggio.library.event

import com.samskivert.mustache.Escapers
import com.samskivert.mustache.Mustache
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.Log

internal object HttpEventMustacheBodyRenderer {

	fun renderTemplate(template: String?, context: HashMap<String, Any?>?, jsonify: Boolean = false): String? {
		// A null context or template yields null, and any rendering exception is logged and also
		// yields null.
		return context?.let { innerContext ->
			return try {
				// Puts "sha256" into the caller's own map, so the passed context is changed;
				// {{#sha256}}{{email}}{{/sha256}} writes the hash of the rendered inner text.
				template?.let { innerTemplate ->
					innerContext["sha256"] =
						Mustache.Lambda { t, w ->
							t?.let { template ->
								w?.write(Helpers.sha256Hash(template.execute()))
							}
						}

					val defaultValue: String
					val usedContext: Map<String, Any?>

					// In JSON mode a missing variable renders as the JSON literal null instead of
					// empty text.
					if (jsonify) {
						defaultValue = "null"
						usedContext = JsonificatorContext(innerContext)
					} else {
						defaultValue = ""
						usedContext = innerContext
					}

					// Escaping is off, so values appear as given or as already escaped by the JSON
					// wrappers.
					Mustache.compiler().withEscaper(Escapers.NONE).defaultValue(defaultValue).compile(innerTemplate).execute(usedContext)
				}
			} catch (exception: Exception) {
				Log.error(exception)
				null
			}
		}
	}
}
