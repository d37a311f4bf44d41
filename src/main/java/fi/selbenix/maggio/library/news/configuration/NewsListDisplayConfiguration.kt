/*
 * Carries the news list display settings and makes them Parcelable. The Parcel constructor must
 * read the fields in the same order that writeToParcel writes them: the layout type string, the
 * background color, the section title flag as a byte, and then the compact and regular cell
 * styles.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.maggio.library.news.styles.NewsListColumnsLayoutStyle

import java.util.Locale

/**
 * POJO for parsing news feed display configuration data.
 */
data class NewsListDisplayConfiguration(
    // The layout type for the news list containing all type of cells.
    private val listLayoutType: String,
    val listBackgroundColor: Int,
    val showSectionTitles: Boolean,
    val compactCellStyle: NewsListCellStyleConfiguration,
    val regularCellStyle: NewsListCellStyleConfiguration
) : Parcelable {

    /**
     * Computed on every access from the stored string, upper-cased with Locale.ROOT so that
     * single_column maps to SINGLE_COLUMN whatever the device locale is; valueOf throws
     * IllegalArgumentException for an unknown name.
     */
    val listLayoutColumnsStyle: NewsListColumnsLayoutStyle
        get() = NewsListColumnsLayoutStyle.valueOf(listLayoutType.uppercase(Locale.ROOT))

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(listLayoutType)
        parcel.writeInt(listBackgroundColor)
        // Stored as one byte, 1 for true.
        parcel.writeByte(if (showSectionTitles) 1 else 0)
        parcel.writeParcelable(compactCellStyle, flags)
        parcel.writeParcelable(regularCellStyle, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NewsListDisplayConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsListDisplayConfiguration {
            return NewsListDisplayConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<NewsListDisplayConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
