/*
 * Holds one issue row as an immutable value that can cross Android component boundaries as a
 * Parcelable and be shown through the CatalogEntry getters. The publish date is kept both as the
 * raw string and as a Date that DateFormatProvider parses from it. Only the string is parcelled,
 * and each constructor parses it again. The in-app purchase identifiers decide, through
 * containsIapProducts, whether the issue offers products.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import fi.selbenix.maggio.library.catalog.CatalogEntry;
import fi.selbenix.richiekit.IntSize;

import java.util.Arrays;
import java.util.Date;

public class DatabaseIssue implements Parcelable, CatalogEntry {

    public final Uri uri;

    private final String mGuid;

    public final String encryptionIv;

    public final String processState;

    /**
     * Raw publish date text; it is the source both for mPublishDate and for the parcelled form, so
     * the two cannot drift apart.
     */
    private final String mPublishDateString;

    private final String mProductTag;

    public final String singleProductIdentifier;
    public final String bundleProductIdentifier;
    /**
     * May be null; containsIapProducts treats a null array as no subscription products, while an
     * empty array still counts as present.
     */
    public final String[] subscriptionProductIdentifiers;

    public final String purchasesDescription;

    /**
     * Derived in each constructor from mPublishDateString and never written to a parcel itself.
     */
    private final Date mPublishDate;
    private final String mName;
    private final String mDescription;
    private final String mProductName;
    private final String mCoverImageUrl;
    private final IntSize mCoverImageSize;

    public DatabaseIssue(
            Uri uri, String guid, String encryptionIv, String processState, String publishDate,
            String productTag, String singleProductIdentifier, String bundleProductIdentifier,
            String[] subscriptionProductIdentifiers, String purchasesDescription, String productName,
            String name, String description, String coverImageUrl, IntSize coverImageSize) {
        this.uri = uri;
        mGuid = guid;
        this.encryptionIv = encryptionIv;
        this.processState = processState;
        mPublishDateString = publishDate;
        mProductTag = productTag;
        this.singleProductIdentifier = singleProductIdentifier;
        this.bundleProductIdentifier = bundleProductIdentifier;
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers;
        this.purchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mDescription = description;
        mCoverImageUrl = coverImageUrl;
        mCoverImageSize = coverImageSize;

        // Parsed last, after the raw string is stored; the Date is whatever DateFormatProvider
        // returns for that string.
        mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(mPublishDateString);
    }

    /**
     * True when any one of the three identifier fields is non-null; for example, a bundle id with
     * the other two null gives true. Empty strings or an empty array also count, since only null
     * is tested.
     */
    public boolean containsIapProducts() {
        return (singleProductIdentifier != null) || (bundleProductIdentifier != null)
                || (subscriptionProductIdentifiers != null);
    }

    @Override
    public String toString() {
        // Arrays.toString prints the subscription identifiers' contents rather than the array
        // reference, and gives "null" for a null array.
        return "DatabaseIssue{" +
                "uri=" + uri +
                ", guid='" + mGuid + '\'' +
                ", encryptionIv='" + encryptionIv + '\'' +
                ", processState='" + processState + '\'' +
                ", publishDate='" + mPublishDateString + '\'' +
                ", productTag='" + mProductTag + '\'' +
                ", singleProductIdentifier='" + singleProductIdentifier + '\'' +
                ", bundleProductIdentifier='" + bundleProductIdentifier + '\'' +
                ", subscriptionProductIdentifiers=" + Arrays.toString(subscriptionProductIdentifiers) +
                ", purchasesDescription='" + purchasesDescription + '\'' +
                ", productName='" + mProductName + '\'' +
                ", name='" + mName + '\'' +
                ", description='" + mDescription + '\'' +
                ", coverImageUrl='" + mCoverImageUrl + '\'' +
                ", coverImageSize=" + mCoverImageSize +
                '}';
    }

    /*
     * Parcelable code
     */
    protected DatabaseIssue(Parcel parcel) {
        // Fields are read in exactly the order writeToParcel writes them; adding, removing or
        // moving a field in one method without the other shifts every later read. Uri and IntSize
        // go through readValue with their own class loaders because they were written with
        // writeValue.
        uri = (Uri) parcel.readValue(Uri.class.getClassLoader());
        mGuid = parcel.readString();
        encryptionIv = parcel.readString();
        processState = parcel.readString();
        mPublishDateString = parcel.readString();
        mProductTag = parcel.readString();
        singleProductIdentifier = parcel.readString();
        bundleProductIdentifier = parcel.readString();
        // createStringArray pairs with writeStringArray and restores a null array as null.
        subscriptionProductIdentifiers = parcel.createStringArray();
        purchasesDescription = parcel.readString();
        mProductName = parcel.readString();
        mName = parcel.readString();
        mDescription = parcel.readString();
        mCoverImageUrl = parcel.readString();
        mCoverImageSize = (IntSize) parcel.readValue(IntSize.class.getClassLoader());
        // Parsed again here because the Date itself was not written to the parcel.
        mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(mPublishDateString);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(uri);
        dest.writeString(mGuid);
        dest.writeString(encryptionIv);
        dest.writeString(processState);
        dest.writeString(mPublishDateString);
        dest.writeString(mProductTag);
        dest.writeString(singleProductIdentifier);
        dest.writeString(bundleProductIdentifier);
        dest.writeStringArray(subscriptionProductIdentifiers);
        dest.writeString(purchasesDescription);
        dest.writeString(mProductName);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mCoverImageUrl);
        dest.writeValue(mCoverImageSize);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Required by Parcelable: the framework looks up this static field, named exactly CREATOR, and
     * rebuilds instances through the parcel constructor.
     */
    public static final Creator<DatabaseIssue> CREATOR = new Creator<DatabaseIssue>() {
        @Override
        public DatabaseIssue createFromParcel(Parcel in) {
            return new DatabaseIssue(in);
        }

        @Override
        public DatabaseIssue[] newArray(int size) {
            return new DatabaseIssue[size];
        }
    };

    /*
     * CatalogEntry implementation
     */

    @Override
    public String getGuid() {
        return mGuid;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getPublishDateString() {
        return mPublishDateString;
    }

    @Override
    public Date getPublishDate() {
        return mPublishDate;
    }

    @Override
    public String getProductName() {
        return mProductName;
    }

    @Override
    public String getProductTag() {
        return mProductTag;
    }

    @Override
    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    @Override
    public IntSize getCoverImageSize() {
        return mCoverImageSize;
    }
}
