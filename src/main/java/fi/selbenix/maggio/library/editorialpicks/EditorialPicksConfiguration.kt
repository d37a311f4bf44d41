/*
 * Carries the editorial picks endpoint and makes it Parcelable by writing the URL as a string and
 * rebuilding a URL from it when read back.
 */
package fi.selbenix.maggio.library.editorialpicks

import android.os.Parcel
import android.os.Parcelable

import java.net.URL

/**
 * Remote editorial picks configuration.
 *
 * @property url Endpoint to fetch the editorial picks
 */
data class EditorialPicksConfiguration(val url: URL): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EditorialPicksConfiguration> {
        override fun createFromParcel(parcel: Parcel) = EditorialPicksConfiguration(parcel)
        override fun newArray(size: Int): Array<EditorialPicksConfiguration?> = arrayOfNulls(size)
    }

    /**
     * Must mirror writeToParcel by reading one string; the URL constructor throws
     * MalformedURLException if that text is not a valid URL.
     */
    constructor(parcel: Parcel) : this(URL(parcel.readString()))
}
