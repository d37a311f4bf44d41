/*
 * Turns a feed's JSON text into a `NewsFeed` through one shared Gson instance that has custom
 * deserializers for news items, dates, photos and asset lists.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.util.Date

object NewsFeedParser {

    /**
     * The asset-list adapter is registered for the parameterized List<NewsAsset> type, so it
     * applies only where that exact generic type is declared.
     */
    private val gson: Gson =
        GsonBuilder()
            .registerTypeAdapter(NewsItem::class.java, NewsItemTypeDeserializer())
            .registerTypeAdapter(Date::class.java, DateTypeDeserializer())
            .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
            .registerTypeAdapter(
                TypeToken.getParameterized(
                    List::class.java,
                    NewsAsset::class.java
                ).type, NewsAssetListDeserializer()
            )
        .create()

    /**
     * A null string throws instead of giving an empty feed, so callers must handle the exception.
     */
    fun parseNewsFeed(jsonString: String?): NewsFeed {
        return if (jsonString != null) {
            gson.fromJson(jsonString, NewsFeed::class.java)
        } else {
            throw Exception("Null JSON")
        }
    }
}
