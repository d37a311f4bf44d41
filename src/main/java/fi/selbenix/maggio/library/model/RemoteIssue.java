/*
 * Describes one issue as it arrives in JSON and is filled in by Gson: identifiers, timestamps kept
 * as raw strings, product tag, publishing state, in-app products, cover image data, version
 * numbers and one nested variant with archive and metadata download details. The variant can be
 * duplicated through its copy constructor, and both types print each of their fields in toString.
 */
package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.SerializedName;

public class RemoteIssue {

    public int id;
    public String guid;
    public String name;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("updated_at")
    public String updatedAt;

    @SerializedName("product_name")
    public String productName;

    @SerializedName("product_tag")
    public String productTag;
    
    /**
     * The JSON key is "published" while the field has an "is" prefix, so this annotation is what
     * links them.
     */
    @SerializedName("published")
    public boolean isPublished;

    @SerializedName("published_at")
    public String publishedAt;

    @SerializedName("iap_products")
    public IapProducts iapProducts;

    @SerializedName("description")
    public String description;

    /**
     * The fields from here down carry no annotation, so Gson's default naming matches them by
     * their Java names as written.
     */
    public String coverImageUrl;

    public String coverImageSize;

    public Variant variant;

    public int metadataVersion;

    public int packageVersion;

    @Override
    public String toString() {
        return "RemoteIssue{" +
                "id=" + id +
                ", guid='" + guid + '\'' +
                ", name='" + name + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", productName='" + productName + '\'' +
                ", productTag='" + productTag + '\'' +
                ", isPublished=" + isPublished +
                ", publishedAt='" + publishedAt + '\'' +
                ", iapProducts=" + iapProducts +
                ", description='" + description + '\'' +
                ", coverImageUrl='" + coverImageUrl + '\'' +
                ", coverImageSize='" + coverImageSize + '\'' +
                ", variant=" + variant +
                ", metadataVersion=" + metadataVersion +
                ", packageVersion=" + packageVersion +
                '}';
    }

    /**
     * Download details for one variant of an issue: archive and metadata locations and sizes,
     * source hash and size, and the iv and key strings.
     */
    public static class Variant {
        public String name;
        public long archiveSize;
        public String archiveUrl;

        public String iv;
        public String key;

        public String sourceIv;
        public long metadataSize;

        public String metadataUrl;

        public String sourceHash;
        public long sourceSize;

        /**
         * Declared because the copy constructor below stops Java from supplying a default
         * no-argument constructor.
         */
        public Variant() {
        }

        /**
         * Copies all ten fields from other one by one; strings are shared, but String is
         * immutable, so changing the copy does not affect other. A null other throws
         * NullPointerException.
         */
        public Variant(Variant other) {
            this.name = other.name;
            this.archiveSize = other.archiveSize;
            this.archiveUrl = other.archiveUrl;
            this.iv = other.iv;
            this.key = other.key;
            this.sourceIv = other.sourceIv;
            this.metadataSize = other.metadataSize;
            this.metadataUrl = other.metadataUrl;
            this.sourceHash = other.sourceHash;
            this.sourceSize = other.sourceSize;
        }

        @Override
        public String toString() {
            return "Variant{" +
                    "name='" + name + '\'' +
                    ", archiveSize=" + archiveSize +
                    ", archiveUrl='" + archiveUrl + '\'' +
                    ", iv='" + iv + '\'' +
                    ", key='" + key + '\'' +
                    ", sourceIv='" + sourceIv + '\'' +
                    ", metadataSize=" + metadataSize +
                    ", metadataUrl='" + metadataUrl + '\'' +
                    ", sourceHash='" + sourceHash + '\'' +
                    ", sourceSize=" + sourceSize +
                    '}';
        }
    }
}
