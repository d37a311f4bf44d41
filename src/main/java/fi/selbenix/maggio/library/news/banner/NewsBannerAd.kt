/*
 * A Gson-parsed ad entry of the news list that keeps ad_data as raw JSON text and reports its item
 * type as AD.
 */
package fi.selbenix.maggio.library.news.banner

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.util.RawJsonAdapter

import java.util.UUID

class NewsBannerAd(
    @SerializedName("list_layout_style") val listLayoutStyle: String,
    @SerializedName("ad_provider") val adProvider: String,
    @SerializedName("ad_data") @JsonAdapter(RawJsonAdapter::class) val adData: String?,
): NewsItem {

    @Transient
    private var idValue: UUID? = null

    /**
     * The UUID is created on first read under the instance lock, so concurrent readers share one
     * random id that stays fixed for this object.
     */
    val id: UUID
        get() = synchronized(this) {
            idValue ?: UUID.randomUUID().also { idValue = it }
        }

    override val itemType: NewsItem.NewsItemType
        get() = NewsItem.NewsItemType.AD
}
