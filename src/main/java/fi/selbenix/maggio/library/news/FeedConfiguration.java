/*
 * Feed-level settings, a single CSS string, that Gson fills from JSON and that can be written to
 * and rebuilt from an Android Parcel.
 */
package fi.selbenix.maggio.library.news;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FeedConfiguration implements Parcelable {

    @SerializedName("css_for_full_html_content")
    public String cssForFullHtmlContent;

    /**
     * Reads the string from the same position where writeToParcel wrote it; any field added later
     * must be written and read in the same order.
     */
    private FeedConfiguration(Parcel source) {
        cssForFullHtmlContent = source.readString();
    }

    @Override
    public int describeContents() {
        // Default implementation
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cssForFullHtmlContent);
    }

    public static final Creator<FeedConfiguration> CREATOR = new Creator<FeedConfiguration>() {

        @Override
        public FeedConfiguration createFromParcel(Parcel source) {
            return new FeedConfiguration(source);
        }

        @Override
        public FeedConfiguration[] newArray(int size) {
            return new FeedConfiguration[size];
        }
    };

}
