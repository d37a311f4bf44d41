/*
 * Builds and writes article analytics events. Callers pass paywall meter counts, navigation
 * details and a NewsArticle. articleEventWithName puts the fixed attributes on a new LibraryEvent,
 * and libraryEventWithArticleParameters then adds one attribute per article field, flattened by
 * analyticsParametersFromArticle, before LibraryAnalytics.write sends the event.
 */
package fi.selbenix.maggio.library.news.analytics

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEvent
import fi.selbenix.maggio.library.news.NewsArticle
import java.util.Locale

const val EVENT_ARTICLE_CLOSED = "Article: closed"
const val EVENT_ARTICLE_PAGE_VIEW = "Article: page view"

internal const val ATTRIBUTE_GESTURE = "Gesture"
internal const val ATTRIBUTE_NAVIGATION_SOURCE = "NavigationSource"

internal const val ATTRIBUTE_PAYMETER_COSUMED_COUNT = "PaymeterConsumedCount"
internal const val ATTRIBUTE_PAYMETER_CONSUMED = "PaymeterConsumed"
internal const val ATTRIBUTE_PAYMETER_OVERLAY = "PaymeterOverlay"

internal const val ATTRIBUTE_PAYMETER_FREE_ARTICLES_FOR_PERIOD = "FreeArticlesForPeriod"

const val ATTRIBUTE_PAYMETER_REMAINING_COUNT = "PaymeterRemainingCount"
const val ATTRIBUTE_SECTION = "Section"
const val EVENT_PAYMETER_OVERLAY_DISPLAY = "Paymeter overlay: Display"

const val EVENT_ARTICLE_PHOTOGALLERY_OPEN = "Article: Open slideshow"

const val EVENT_ARTICLE_PHOTOGALLERY_CLOSE = "Article: Close slideshow"

const val EVENT_ARTICLE_PHOTOGALLERY_VIEW = "Article: Slide view"

fun onArticlesViewClosed(
    article: NewsArticle,
    navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    gesture: Gesture,
    section: String,
    remainingCount: Int,
    consumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean
) {
    // The closed event carries the same attributes as the other article events; only its name
    // differs.
    val event = articleEventWithName(
        EVENT_ARTICLE_CLOSED, article, navigationSource, gesture, section, remainingCount,
        consumedCount, freeArticlesForPeriod, paymeterConsumed
    )
    LibraryAnalytics.write(event)
}

internal fun articleEventWithName(
    eventName: String,
    article: NewsArticle,
    navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    gesture: Gesture,
    section: String,
    remainingCount: Int,
    consumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean
): LibraryEvent {
    // The navigation source is lowercased with a fixed locale so the value does not depend on the
    // device language; a source whose toString is "SWIPE" becomes "swipe".
    val event = LibraryEvent.create(eventName)
        .withAttribute(ATTRIBUTE_GESTURE, gesture.value)
        .withAttribute(ATTRIBUTE_NAVIGATION_SOURCE, navigationSource.toString().lowercase(Locale.US))
        .withAttribute(ATTRIBUTE_SECTION, section)
        .withAttribute(ATTRIBUTE_PAYMETER_REMAINING_COUNT, remainingCount)
        .withAttribute(ATTRIBUTE_PAYMETER_COSUMED_COUNT, consumedCount)
        .withAttribute(ATTRIBUTE_PAYMETER_FREE_ARTICLES_FOR_PERIOD, freeArticlesForPeriod)
        .withAttribute(ATTRIBUTE_PAYMETER_CONSUMED, paymeterConsumed)
    return libraryEventWithArticleParameters(event, article)
}

internal fun libraryEventWithArticleParameters(sourceEvent: LibraryEvent, article: NewsArticle): LibraryEvent {
    // The result of each withAttribute call is kept, so the article attributes accumulate on top
    // of those already on sourceEvent.
    var event = sourceEvent
    val analyticsParameters = analyticsParametersFromArticle(article)
    analyticsParameters.forEach { (key, value) ->
        event = event.withAttribute(key, value)
    }
    return event
}

internal fun analyticsParametersFromArticle(article: NewsArticle): Map<String, Any> {
    // The article goes through Gson to a JSON string and back through Jackson into an untyped map,
    // so every serialized field becomes one entry keyed by its JSON name, and a nested object
    // stays a map value.
    val mapper = ObjectMapper()
    var articleJson = Gson().toJson(article)
    val articleMap = mapper.readValue(articleJson, HashMap::class.java) as HashMap<*, *>
    // Bulky or nested article fields are left out of the analytics attributes
    listOf("analytics_data", "content_html_document", "photos", "assets").forEach { key -> articleMap.remove(key) }

    var analyticsMap: HashMap<*, *>? = null
    // analyticsData holds its own JSON object text. It is parsed separately so its inner keys
    // become individual attributes instead of one raw string.
    if (article.analyticsData != null) {
        analyticsMap = mapper.readValue(article.analyticsData, HashMap::class.java) as HashMap<*, *>?
    }
    val parameters = hashMapOf<String, Any>()

    analyticsMap?.entries?.forEach { (key, value) ->
        if (key is String && value != null) {
            // A JSON null value is left out of the attributes. For example,
            // {"x":1} becomes "article.analytics_data.x" = 1.
            parameters["article.analytics_data.$key"] = value
        }
    }
    // Article keys get the "article." prefix and analytics keys the longer
    // "article.analytics_data." prefix, so the two sets do not share a key. Non-string keys are
    // dropped.
    articleMap.entries.forEach { (key, value) ->
        if (key is String) {
            // checkNotNull throws IllegalStateException on a null value. A plain Gson() writes no
            // null fields, so a field that is null on the article is absent from the map rather
            // than reaching this check.
            parameters["article.$key"] = checkNotNull(value)
        }
    }
    return parameters
}
