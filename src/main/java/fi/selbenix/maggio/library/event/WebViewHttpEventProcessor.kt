/*
 * Handles function calls coming from web-view script and acts only on
 * "richie.triggerAnalyticsEvent". For that call, the parameters JSON is parsed into a
 * LibraryEvent, merged with the article's parameters when an article is given, and written to
 * LibraryAnalytics. A null or different function name, or parameters of the wrong shape, produce
 * no event.
 */
package fi.selbenix.maggio.library.event

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters
import fi.selbenix.richiekit.Log

class WebViewHttpEventProcessor {

    fun processEvent(functionName: String?, functionParametersJson: String?, article: NewsArticle? = null) {

        if (functionName == null) {
            return
        }

        if (shouldInterceptEvent(functionName)) {
            when (functionName) {
                "richie.triggerAnalyticsEvent" -> eventFromParameters(functionParametersJson)?.let { event ->
                    triggerAnalyticsEvent(article?.let {
                        libraryEventWithArticleParameters(event, article)
                    } ?: event)
                }
                else                                  -> Log.info("Function not supported: $functionName")
            }
        }
    }

    /**
     * The expected shape is {"payload":{"name":"X","params":{"k":1}}}, which yields event X with
     * the attribute k=1. A missing or wrongly typed level is logged and returns null.
     */
    private fun eventFromParameters(parametersJson: String?): LibraryEvent? {
        if (parametersJson == null) {
            return null
        }

        val parameters = try {
            // Only JsonProcessingException is caught, so malformed text becomes null instead of
            // throwing.
            ObjectMapper().readValue(parametersJson, java.util.HashMap::class.java)
        } catch (e: JsonProcessingException) {
            null
        }

        if (parameters == null || !parameters.containsKey("payload")) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parametersJson")
            return null
        }

        // The safe cast turns a payload that is not an object, such as a string, into null.
        val payload = parameters.get("payload") as? Map<*, *>

        if (payload == null || !payload.containsKey("name") || !payload.containsKey("params")) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parametersJson")
            return null
        }

        val name = payload["name"] as? String
        val params = payload["params"] as? Map<*, *>

        if (name == null || params == null) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parametersJson")
            return null
        }

        var event = LibraryEvent.create(name)

        // Entries whose keys are not strings are skipped, and values are attached as parsed.
        for ((key, value) in params) {
            if (key is String) {
                event = event.withAttribute(key, value)
            }
        }

        return event
    }

    private fun triggerAnalyticsEvent(event: LibraryEvent) {
        LibraryAnalytics.write(event)
    }

    private fun shouldInterceptEvent(functionName: String?): Boolean {
        return functionName == "richie.triggerAnalyticsEvent"
    }
}
