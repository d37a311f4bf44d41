/*
 * Gson deserializer that turns a photo JSON object into a NewsPhoto, with helpers that read string
 * fields leniently.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.lang.reflect.Type

class NewsPhotoParser : JsonDeserializer<NewsPhoto> {

    override fun deserialize(json: JsonElement, typeOfT: Type, ctx: JsonDeserializationContext): NewsPhoto {
        val dict = json.asJsonObject
        val remoteUrl          = parseString("remote_url", dict)
        val caption            = parseString("caption", dict)
        val localUrl           = parseString("local_name", dict)
        val publisherRemoteUrl = parseString("publisher_remote_url", dict)
        // An absent value or a JSON null defaults to true.
        val requiredByHtml     = dict.get("required_by_html")?.takeUnless { it.isJsonNull }?.asBoolean ?: true
        // Kept as the element's JSON text, not parsed.
        val analyticsData      = dict.get("analytics_data")?.toString()

        // remote_url is the only required field, and parsing fails without it.
        if (remoteUrl == null) {
            throw Exception("Invalid NewsArticle dict")
        }

        return NewsPhoto(remoteUrl, caption, localUrl, publisherRemoteUrl, requiredByHtml, analyticsData)
    }
}

fun parseString(key: String, dict: JsonObject): String? {
    return parseString(dict.get(key))
}

/**
 * Returns null for a missing element, a non-primitive or a non-string primitive, so {"caption": 5}
 * gives a null caption rather than "5".
 */
fun parseString(element: JsonElement?): String? {
    if (element == null) {
        return null
    }

    if (!element.isJsonPrimitive) {
        return null
    }

    val primitive = element.asJsonPrimitive
    if (!primitive.isString) {
        return null
    }

    return primitive.asString
}
