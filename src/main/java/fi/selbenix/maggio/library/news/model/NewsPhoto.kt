/*
 * Gson-mapped photo metadata that can also travel through an Android Parcel. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them, and CREATOR rebuilds
 * instances from that stream.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class NewsPhoto(
        @SerializedName("remote_url") val url: String,
        @SerializedName("caption") val caption: String?,
        @SerializedName("local_name") val localName: String?,
        @SerializedName("publisher_remote_url") val publisherUrl: String?,
        @SerializedName("required_by_html") val requiredByHtml: Boolean,
        @SerializedName("analytics_data") val analyticsData: String?) : Parcelable {
    /**
     * Compares against the publisher URL or the local name, not the remote url field.
     */
    fun matchesUrl(url: String): Boolean = publisherUrl == url || url == localName

    /**
     * url is read with !! because that field is non-null, and the boolean comes back from a single
     * byte that is 1 for true.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() == 1.toByte(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(caption)
        parcel.writeString(localName)
        parcel.writeString(publisherUrl)
        parcel.writeByte((if (requiredByHtml) 1 else 0).toByte())
        // A missing analytics payload is written as an empty string
        parcel.writeString(analyticsData ?: "")
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so the companion appears as the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<NewsPhoto> {
        override fun createFromParcel(parcel: Parcel): NewsPhoto = NewsPhoto(parcel)

        override fun newArray(size: Int): Array<NewsPhoto?> = arrayOfNulls(size)
    }
}
