/*
 * Turns UI actions into LibraryEvent objects and passes each one to LibraryAnalytics.write. Each
 * event is built by chaining withAttribute onto LibraryEvent.create, using event names and
 * attribute keys from the private constants at the end. A section-front open can carry extra
 * attributes parsed from a JSON string. The first launch is written only while its preference key
 * is absent, and the key is stored afterwards.
 */
package fi.selbenix.maggio.library.event

import android.content.SharedPreferences
import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

fun onSectionFrontOpen(gesture: Gesture, tabIdentifier: String, sectionName: String, sectionAnalyticsData: String?) {
    // Declared as var because each withAttribute result is reassigned in the loop below.
    var sectionOpen = LibraryEvent.create(SECTION_FRONT_OPEN_EVENT)
            .withAttribute(ATTRIBUTE_GESTURE, gesture.value)
            .withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier)
            .withAttribute(ATTRIBUTE_SECTION, sectionName)

    if (sectionAnalyticsData != null) {
        // Malformed JSON makes readValue throw, and nothing here catches it, so the exception
        // reaches the caller. Input {"id":"42"} adds the attribute "section.analytics_data.id"
        // with the value "42", and nested values are passed through unchanged.
        val dataMap = ObjectMapper().readValue(sectionAnalyticsData, java.util.HashMap::class.java)
        if (dataMap != null) {
            for ((key, value) in dataMap) {
                if (key is String) {
                    sectionOpen = sectionOpen.withAttribute("section.analytics_data.".plus(key), value)
                }
            }
        }
    }

    LibraryAnalytics.write(sectionOpen)
}

fun registerFirstLaunchIfNeeded(sharedPreferences: SharedPreferences) {
    // Only the presence of the key is checked, not its value. The key is the event name itself.
    if (!sharedPreferences.contains(FIRST_LAUNCH_EVENT)) {
        val firstLaunchEvent = LibraryEvent.create(FIRST_LAUNCH_EVENT)
        LibraryAnalytics.write(firstLaunchEvent)

        // The flag is stored only after the event has been written, and apply() saves it
        // asynchronously.
        sharedPreferences.edit().apply {
            this.putBoolean(FIRST_LAUNCH_EVENT, true)
            this.apply()
        }
    }
}

fun onLinkClickedFromArticle(url: String, article: NewsArticle) {
    // The URL attribute is added before the article parameters are merged in.
    LibraryEvent.create(ARTICLE_EXTERNAL_LINK_OPENED)
            .withAttribute("URL", url)
            .let { libraryEventWithArticleParameters(it, article) }
            .apply { LibraryAnalytics.write(this) }
}

fun onSectionMenuOpen() { LibraryEvent.create(SECTION_MENU_OPEN).apply { LibraryAnalytics.write(this) } }

fun onShareSheetOpen() { LibraryEvent.create(SHARE_SHEET_OPEN_EVENT).apply { LibraryAnalytics.write(this) } }

fun onArticleShared(sharingService: String) {
    LibraryEvent.create(SHARE_SHEET_SHARE_ARTICLE_EVENT)
            .withAttribute(ATTRIBUTE_SHARING_SERVICE, sharingService)
            .apply { LibraryAnalytics.write(this) }
}

//////////////////
// CONSTANTS
////////////////

private const val FIRST_LAUNCH_EVENT = "First launch"
private const val SECTION_FRONT_OPEN_EVENT = "Section front: open"
private const val ARTICLE_EXTERNAL_LINK_OPENED = "Article: external link opened"
private const val SECTION_MENU_OPEN = "Section menu: open"
private const val SHARE_SHEET_OPEN_EVENT = "Share sheet: open"
private const val SHARE_SHEET_SHARE_ARTICLE_EVENT = "Share sheet: share article"
private const val ATTRIBUTE_GESTURE = "Gesture"
private const val ATTRIBUTE_TAB_IDENTIFIER = "TabIdentifier"
private const val ATTRIBUTE_SECTION = "Section"
private const val ATTRIBUTE_SHARING_SERVICE = "SharingService"
