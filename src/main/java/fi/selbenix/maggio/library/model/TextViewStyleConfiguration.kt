/*
 * Describes a text style: font name, size, colour, and an uppercase flag that defaults to false.
 * It is Parcelable, and the Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable

class TextViewStyleConfiguration(
    val fontName: String,
    val fontSize: Float,
    val color: Int,
    val uppercase: Boolean = false,
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<TextViewStyleConfiguration> {
        override fun createFromParcel(parcel: Parcel): TextViewStyleConfiguration {
            return TextViewStyleConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<TextViewStyleConfiguration?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Throws if the font name was written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fontName)
        parcel.writeFloat(fontSize)
        parcel.writeInt(color)
        // The Boolean is stored as one byte, 1 or 0. Any non-zero byte reads back as true.
        parcel.writeByte(if (uppercase) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }
}
