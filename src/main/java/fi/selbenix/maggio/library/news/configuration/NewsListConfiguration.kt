/*
 * Holds the news feed configuration that Gson reads from the display_config key, and makes it
 * Parcelable by nesting its NewsListDisplayConfiguration inside the parcel.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * POJO for parsing news feed configuration data.
 */
data class NewsListConfiguration(@SerializedName("display_config") val listDisplayConfig: NewsListDisplayConfiguration) : Parcelable {
    /**
     * Reads back what writeToParcel wrote; the !! throws if the parcel held a null display
     * configuration.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(NewsListDisplayConfiguration::class.java.classLoader)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(listDisplayConfig, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NewsListConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsListConfiguration {
            return NewsListConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<NewsListConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
