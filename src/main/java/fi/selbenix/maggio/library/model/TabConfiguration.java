/*
 * Describes one tab read from JSON by Gson: its name, the product tags that decide which issues
 * belong to it, optional news feed, URL and editorial picks settings, pinning, and publish date
 * options. getProductTags and getPinning resolve the raw tag and pinning strings, and isNewsTab
 * marks tabs that have a news feed but no tags of any kind. equals and hashCode compare thirteen
 * of the fields, so two configurations can be compared by value.
 */
package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

@SuppressWarnings("WeakerAccess") // Public API
public class TabConfiguration {
    /** Used as {@link Pinning}: Do not pin this tab */
    public static final int PINNING_NONE = 0;

    /** Used as {@link Pinning}: Pin this tab to the left side */
    public static final int PINNING_LEFT = 1;

    /** Used as {@link Pinning}: Pin this tab to the right side */
    public static final int PINNING_RIGHT = 2;


    public String identifier;

    /**
     * Name of the tab
     */
    public String name;

    /**
     * Secondary product tags of the tab.
     */
    @SerializedName("secondary_product_tags")
    public String secondaryProductTags[];

    /**
     * Single product tag; {@link #productTags} is used instead if present.
     */
    @SerializedName("product_tag")
    public String productTag;

    /**
     * Main product tags of the tab (optional)
     */
    @SerializedName("main_product_tags")
    public String[] mainProductTags;

    /**
     * Product tags, one of which must match issue's tags for this configuration to apply.
     */
    @SerializedName("product_tags")
    public String productTags[];

    @SerializedName("news_feed_config")
    public NewsFeedClientConfiguration newsFeedConfig;

    /**
     * Read through RawJsonAdapter instead of Gson's normal string handling; this is the only field
     * left out of equals, hashCode and toString.
     */
    @SerializedName("analytics_data")
    @JsonAdapter(RawJsonAdapter.class)
    public String analyticsData;

    @SerializedName("url_content")
    public String contentUrl;

    @SerializedName("springboard_tabs")
    public String springboardTabs[];

    /**
     * Marks ints that hold one of the PINNING_ constants; with source retention the annotation
     * exists only in source code.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Pinning {}

    /**
     * Raw JSON value; read it through getPinning, which maps it to a PINNING_ constant.
     */
    @SerializedName("pinning")
    public String pinning;

    /**
     * Additional tags that will change tab's publish date to latest issue that
     * contains either one of product tags or one of these tags.
     */
    @SerializedName("publish_date_additional_secondary_product_tags")
    public String[] publishDateAdditionalSecondaryProductTags;

    /**
     * Timezone used for the tab's publish date.
     */
    @SerializedName("publish_date_timezone")
    public String publishDateTimezone;

    @SerializedName("editorial_picks")
    public EditorialPicksConfiguration editorialPicksConfiguration;

    /**
     * Product tags, one of which must match issue's tags for this configuration to apply, or null
     * if neither product tags nor a product tag is set.
     */
    public String[] getProductTags() {
        // productTags wins whenever it is set, even if productTag is also set. The array is
        // returned as is, not copied, so changes to it alter this configuration.
        if (productTags != null) {
            return productTags;
        } else if (productTag != null) {
            // A fresh one-element array is built on each call, so productTag "news" gives
            // ["news"].
            return new String[] { productTag };
        } else {
            return null;
        }
    }

    /**
     * @see Pinning
     */
    public @Pinning int getPinning() {
        // Matching is exact and case-sensitive: "left" and "right" map to their constants, while
        // null, "Left", "center" or any other value gives PINNING_NONE.
        if ("left".equals(pinning)) {
            return PINNING_LEFT;
        } else if ("right".equals(pinning)) {
            return PINNING_RIGHT;
        } else {
            return PINNING_NONE;
        }
    }
    
    @Override
    public String toString() {
        return "TabConfiguration{" +
            "mainProductTags=" + Arrays.toString(mainProductTags) +
            ", identifier='" + identifier + '\'' +
            ", name='" + name + '\'' +
            ", secondaryProductTags=" + Arrays.toString(secondaryProductTags) +
            ", productTag='" + productTag + '\'' +
            ", productTags=" + Arrays.toString(productTags) +
            ", newsFeedConfig=" + newsFeedConfig +
            ", contentUrl='" + contentUrl + '\'' +
            ", publishDateAdditionalSecondaryProductTags=" + Arrays.toString(
                publishDateAdditionalSecondaryProductTags) +
            ", publishDateTimezone='" + publishDateTimezone + '\'' +
            ", springboardTabs=" + Arrays.toString(springboardTabs) +
            ", pinning='" + pinning +
            ", editorial picks='" + editorialPicksConfiguration + '\'' +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes instead of using instanceof means a subclass instance never equals a
        // plain TabConfiguration.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TabConfiguration that = (TabConfiguration) o;

        // Arrays.equals compares tag arrays element by element, and two null arrays count as
        // equal.
        if (!Arrays.equals(mainProductTags, that.mainProductTags)) {
            return false;
        }
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (!Arrays.equals(secondaryProductTags, that.secondaryProductTags)) {
            return false;
        }
        if (productTag != null ? !productTag.equals(that.productTag) : that.productTag != null) {
            return false;
        }
        if (!Arrays.equals(productTags, that.productTags)) {
            return false;
        }
        if (newsFeedConfig != null ? !newsFeedConfig.equals(that.newsFeedConfig) :
                that.newsFeedConfig != null) {
            return false;
        }
        if (contentUrl != null ? !contentUrl.equals(that.contentUrl) : that.contentUrl != null) {
            return false;
        }
        if (!Arrays.equals(publishDateAdditionalSecondaryProductTags,
                that.publishDateAdditionalSecondaryProductTags)) {
            return false;
        }
        if (publishDateTimezone != null ? !publishDateTimezone.equals(that.publishDateTimezone) :
                that.publishDateTimezone != null) {
            return false;
        }
        if (!Arrays.equals(springboardTabs, that.springboardTabs)) {
            return false;
        }
        if (editorialPicksConfiguration != null ? !editorialPicksConfiguration.
            equals(that.editorialPicksConfiguration) :
            that.editorialPicksConfiguration != null) {
            return false;
        }
        // Each field checked here also feeds hashCode, arrays by content and objects through their
        // own equals, so equal configurations get equal hash codes.
        return pinning != null ? pinning.equals(that.pinning) : that.pinning == null;
    }

    public boolean isNewsTab() {
        // A tab counts as a news tab only when it has a news feed configuration and none of the
        // tag fields is set. getProductTags returns null only when both productTags and productTag
        // are null, so the productTag check repeats part of that test.
        return newsFeedConfig != null
                && getProductTags() == null
                && productTag == null
                && mainProductTags == null
                && secondaryProductTags == null;
    }

    @Override
    public int hashCode() {
        // Combines the same thirteen fields that equals compares, multiplying by 31 between steps.
        // Null fields add 0, and Arrays.hashCode hashes arrays by content, so equal arrays hash
        // alike.
        int result = Arrays.hashCode(mainProductTags);
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(secondaryProductTags);
        result = 31 * result + (productTag != null ? productTag.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(productTags);
        result = 31 * result + (newsFeedConfig != null ? newsFeedConfig.hashCode() : 0);
        result = 31 * result + (contentUrl != null ? contentUrl.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(publishDateAdditionalSecondaryProductTags);
        result = 31 * result + (publishDateTimezone != null ? publishDateTimezone.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(springboardTabs);
        result = 31 * result + (pinning != null ? pinning.hashCode() : 0);
        result = 31 * result + (editorialPicksConfiguration != null ?
            editorialPicksConfiguration.hashCode() :
            0);
        return result;
    }
}
