/*
 * Carries colour and behaviour settings for showing news articles, passed between Android
 * components as a Parcelable. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so both must change together. The close mode is kept as raw text and
 * becomes an ArticleCloseMode only when it is read.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.maggio.library.model.ArticleCloseMode

import java.util.Locale

data class NewsArticlesDisplayConfiguration(
    val articleBrowserTintColor: Int,
    val articleBrowserForegroundColor: Int,
    val articleBrowserDividerColor: Int,
    val showArticleCounter: Boolean,
    val paymeterBackgroundColor: Int,
    val paymeterTextColor: Int,
    private val articleCloseModeRawValue: String
) : Parcelable {

    /**
     * Upper-casing with Locale.ROOT lets a lowercase raw value match an upper-case constant name
     * on any device locale; an unknown name throws IllegalArgumentException on every read.
     */
    val articleCloseMode: ArticleCloseMode
        get() = ArticleCloseMode.valueOf(articleCloseModeRawValue.uppercase(Locale.ROOT))

    /**
     * The boolean is stored as one byte, and any nonzero byte reads back as true; a null
     * close-mode string fails the !! check.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(articleBrowserTintColor)
        parcel.writeInt(articleBrowserForegroundColor)
        parcel.writeInt(articleBrowserDividerColor)
        parcel.writeByte(if (showArticleCounter) 1 else 0)
        parcel.writeInt(paymeterBackgroundColor)
        parcel.writeInt(paymeterTextColor)
        parcel.writeString(articleCloseModeRawValue)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NewsArticlesDisplayConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsArticlesDisplayConfiguration {
            return NewsArticlesDisplayConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<NewsArticlesDisplayConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
