/*
 * Picks the Gson target class for a NewsItem from its "list_layout_style" field: "ad" gives
 * NewsBannerAd, and any other string gives NewsArticle. Input that is not an object, or that lacks
 * the field, throws IllegalStateException.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import java.lang.reflect.Type

class NewsItemTypeDeserializer : JsonDeserializer<NewsItem> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): NewsItem {
        if (!json.isJsonObject || !json.asJsonObject.has("list_layout_style")) {
            throw IllegalStateException("Wrong format for NewsItem object, \"list_layout_style\" is mandatory.")
        }

        // A non-string value such as JSON null makes asString throw instead of falling through to
        // NewsArticle.
        val newsItemLiveLayoutStyle = json.asJsonObject["list_layout_style"].asString
        return if (newsItemLiveLayoutStyle == "ad") {
            context.deserialize(json, NewsBannerAd::class.java)
        } else {
            context.deserialize(json, NewsArticle::class.java)
        }
    }
}
