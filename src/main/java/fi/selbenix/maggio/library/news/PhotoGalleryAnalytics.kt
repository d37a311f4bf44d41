/*
 * Builds and writes analytics events for a news photo gallery. The three public handlers differ
 * only in event name and pass everything to sendGalleryEvent. That function adds NavigationSource,
 * Gesture and the caller's article attributes, then appends photo fields through
 * addPhotoAttributes before LibraryAnalytics.write.
 */
package fi.selbenix.maggio.library.news

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEvent
import fi.selbenix.maggio.library.news.model.NewsPhoto

fun onGalleryOpen(
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, Any?>,
    photo: NewsPhoto,
) {
    sendGalleryEvent("Article: Open slideshow", navigationSource, gesture, articleAttributes, photo)
}

fun onGalleryClose(
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, Any?>,
    photo: NewsPhoto,
) {
    sendGalleryEvent("Article: Close slideshow", navigationSource, gesture, articleAttributes, photo)
}

fun onGalleryPhotoView(
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, Any?>,
    photo: NewsPhoto,
) {
    sendGalleryEvent("Article: Slide view", navigationSource, gesture, articleAttributes, photo)
}

private fun sendGalleryEvent(
    eventName: String,
    navigationSource: String,
    gesture: String,
    attributes: Map<String, Any?>,
    photo: NewsPhoto,
) {
    var event = LibraryEvent.create(eventName)
        .withAttribute("NavigationSource", navigationSource)
        .withAttribute("Gesture", gesture)
    for ((key, value) in attributes) {
        // The result of withAttribute is reassigned on every pass, so each article attribute
        // carries into the event that is finally written.
        event = event.withAttribute(key, value)
    }
    LibraryAnalytics.write(event.addPhotoAttributes(photo))
}

private fun LibraryEvent.addPhotoAttributes(
    photo: NewsPhoto,
): LibraryEvent {
    var attributedEvent = this
        .withAttribute("photo.remote_url", photo.url)
        .withAttribute("photo.caption", photo.caption)
        .withAttribute("photo.local_name", photo.localName)
        .withAttribute("photo.publisher_remote_url", photo.publisherUrl)
        .withAttribute("photo.required_by_html", if (photo.requiredByHtml) "1" else "0")
    // Analytics data is a JSON object; its string keys become prefixed attributes.
    photo.analyticsData?.let { analyticsData ->
        val dataMap = ObjectMapper().readValue(analyticsData, HashMap::class.java)
        dataMap?.forEach { (key, value) ->
            if (key is String) {
                attributedEvent = attributedEvent.withAttribute("photo.analytics_data.$key", value)
            }
        }
    }
    return attributedEvent
}
