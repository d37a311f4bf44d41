/*
 * Describes one news feed for the client: its URL, optional title and filters, ad slot, and
 * display settings. It is parsed by Gson and passed between Android components as a Parcelable.
 * The two display settings are vars, so they can be set after construction, and listConfiguration
 * defaults to null. The parcel constructor reads fields in the same order writeToParcel writes
 * them, so both must change together.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class NewsFeedClientConfiguration(
    @SerializedName("url") val url: String,
    @SerializedName("free_full_article_access")
    private val _freeFullArticleAccess: Boolean?,
    @SerializedName("embedded_title") val embeddedTitle: String?,
    @SerializedName("section_id_filter") val sectionIdFilter: String?,
    @SerializedName("ad_slot_identifier") val adSlotIdentifier: String?,
    var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
    var listConfiguration: NewsListConfiguration? = null
) : Parcelable {

    /**
     * A missing or null JSON value counts as no free access.
     */
    val freeFullArticleAccess: Boolean
        get() = _freeFullArticleAccess ?: false

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader),
        parcel.readParcelable(NewsListConfiguration::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        // This writes the resolved value, which is never null, so a missing flag comes back as
        // false after a round trip.
        parcel.writeValue(freeFullArticleAccess)
        parcel.writeString(embeddedTitle)
        parcel.writeString(sectionIdFilter)
        parcel.writeString(adSlotIdentifier)
        parcel.writeParcelable(articlesDisplayConfiguration, flags)
        parcel.writeParcelable(listConfiguration, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NewsFeedClientConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsFeedClientConfiguration {
            return NewsFeedClientConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<NewsFeedClientConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
