/*
 * Turns a JSON array into a list of NewsAsset, decoding each non-null element with its own plain
 * Gson and logging a warning for each null entry; a null input gives null instead of a list.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.richiekit.Log
import java.lang.reflect.Type

class NewsAssetListDeserializer : JsonDeserializer<List<NewsAsset>> {

    private val gson = Gson()

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): List<NewsAsset>? {
        if (json == null) return null

        // An empty array gives an empty list, not null, while a JSON value that is not an array
        // makes asJsonArray throw before any asset is read.
        val assets = ArrayList<NewsAsset>()
        // null elements are skipped instead of being added to the list
        for (assetElem in json.asJsonArray) {
            if (assetElem !is JsonNull) {
                // Decoding goes through the field's plain Gson, not the context, so type adapters
                // registered with the calling Gson are not applied to assets.
                val asset = gson.fromJson(assetElem, NewsAsset::class.java)
                assets.add(asset)
            } else {
                Log.warn { "Null elements in news asset list" }
            }
        }

        return assets
    }
}
