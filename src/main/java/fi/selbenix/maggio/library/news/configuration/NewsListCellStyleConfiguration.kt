/*
 * Holds the colours, text styles and optional asset name for a news list cell, and lets the whole
 * set pass through an Android Parcel. The secondary constructor reads values back in exactly the
 * order writeToParcel writes them: three ints, then twelve nested TextViewStyleConfiguration
 * parcelables, then one nullable string. CREATOR hands the framework that constructor, so adding,
 * removing or reordering a property means changing both sides in step.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.model.TextViewStyleConfiguration

/**
 * As a data class, its equals, hashCode and copy cover all sixteen constructor properties,
 * including every nested style.
 */
data class NewsListCellStyleConfiguration(
    val backgroundColor: Int,
    val sectionDividerBackgroundColor: Int,
    val featureBackgroundColor: Int,
    val feedTitleStyle: TextViewStyleConfiguration,
    val titleStyle: TextViewStyleConfiguration,
    val dateStyle: TextViewStyleConfiguration,
    val summaryStyle: TextViewStyleConfiguration,
    val kickerStyle: TextViewStyleConfiguration,
    val statusLabelStyle: TextViewStyleConfiguration,
    val statusLabelOverlayStyle: TextViewStyleConfiguration,
    val listGroupTitleStyle: TextViewStyleConfiguration,
    val listItemDateStyle: TextViewStyleConfiguration,
    val listItemTitleStyle: TextViewStyleConfiguration,
    val sectionDividerTitleStyle: TextViewStyleConfiguration,
    val bylineStyle: TextViewStyleConfiguration,
    val noAccessItemAsset: String?,
) : Parcelable {
    /**
     * Each readParcelable result is forced with !!, so a parcel holding null in any style slot
     * throws NullPointerException here; only noAccessItemAsset may come back null. The
     * TextViewStyleConfiguration class loader lets the nested objects be rebuilt.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readString()
    )

    /**
     * The same flags go to every nested style, so each one writes under the same context.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeInt(backgroundColor)
        parcel.writeInt(sectionDividerBackgroundColor)
        parcel.writeInt(featureBackgroundColor)
        parcel.writeParcelable(feedTitleStyle, flags)
        parcel.writeParcelable(titleStyle, flags)
        parcel.writeParcelable(dateStyle, flags)
        parcel.writeParcelable(summaryStyle, flags)
        parcel.writeParcelable(kickerStyle, flags)
        parcel.writeParcelable(statusLabelStyle, flags)
        parcel.writeParcelable(statusLabelOverlayStyle, flags)
        parcel.writeParcelable(listGroupTitleStyle, flags)
        parcel.writeParcelable(listItemDateStyle, flags)
        parcel.writeParcelable(listItemTitleStyle, flags)
        parcel.writeParcelable(sectionDividerTitleStyle, flags)
        parcel.writeParcelable(bylineStyle, flags)
        // writeString accepts null, which matches the nullable readString at the end of the
        // constructor.
        parcel.writeString(noAccessItemAsset)
    }

    /**
     * Returns 0, so no file descriptors are declared in the contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * It is named CREATOR so that Android's Parcelable mechanism finds it as the class's static
     * CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<NewsListCellStyleConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsListCellStyleConfiguration {
            return NewsListCellStyleConfiguration(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<NewsListCellStyleConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
