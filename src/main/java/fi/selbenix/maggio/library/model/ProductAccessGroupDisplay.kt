/*
 * Holds the two group names that Gson fills from JSON and makes them Parcelable so they can travel
 * in a Bundle or Intent. The strings are read back in the same order that writeToParcel writes
 * them.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ProductAccessGroupDisplay(
    @SerializedName("accessible_group_name")
    val accessibleGroupName: String,
    @SerializedName("inaccessible_group_name")
    val inaccessibleGroupName: String,
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<ProductAccessGroupDisplay> {
        override fun createFromParcel(parcel: Parcel): ProductAccessGroupDisplay {
            return ProductAccessGroupDisplay(parcel)
        }

        override fun newArray(size: Int): Array<ProductAccessGroupDisplay?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads the fields in the order they were written. The non-null assertion throws if a null
     * string was written for either field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessibleGroupName)
        parcel.writeString(inaccessibleGroupName)
    }

    override fun describeContents(): Int {
        return 0
    }
}
