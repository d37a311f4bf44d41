/*
 * One news article from a JSON feed, filled in by Gson. Its getters turn raw strings into typed
 * values, namely the article type, the list cell style, the status label colour and the metered
 * paywall access, and each falls back to a default on missing or unknown input. uuid derives a
 * stable identifier from id, and other helpers tell whether the content must come from an external
 * URL and whether the article has assets to download.
 */
package fi.selbenix.maggio.library.news;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.news.model.NewsArticleType;
import fi.selbenix.maggio.library.news.model.NewsAsset;
import fi.selbenix.maggio.library.news.model.NewsPhoto;
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle;
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig;
import fi.selbenix.maggio.library.util.RawJsonAdapter;
import fi.selbenix.richiekit.Log;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class NewsArticle implements NewsItem {

	@SerializedName("id") public String id;
	@SerializedName("type") public String type;

    @SerializedName("date") public Date date;

    @SerializedName("analytics_id") public String analytics_id;

	@SerializedName("analytics_data") @JsonAdapter(RawJsonAdapter.class)
	public String analyticsData;

	@SerializedName("section_id") private String sectionId;

	@SerializedName("kicker") public String kicker;
	@SerializedName("title") public String title;
	@SerializedName("summary") private String summary;
	@SerializedName("byline") public String byline;
	@SerializedName("updated_date") public Date updatedDate;
	@SerializedName("share_link_url") public String shareLinkUrl;
	@SerializedName("section_title") public String sectionTitle;
	@SerializedName("image_url") private String imageUrl;
	@SerializedName("photos") public List<List<NewsPhoto>> photoGalleries;
	@SerializedName("assets") public List<NewsAsset> assets;
	@SerializedName("status_label") public String statusLabel;
	@SerializedName("status_label_color") public String statusLabelColorString;
    @SerializedName("list_group_title") public String listGroupTitle;
    @SerializedName("content_html_document") private String contentHtmlDocument;
	@SerializedName("content_external_url") public String contentExternalUrl;
	@SerializedName("list_layout_style") private String listLayoutStyle;

	@SerializedName("swipe_disabled")
	public boolean swipeDisabled;

	@SerializedName("metered_paywall")
	public String meteredPaywallAccess;

    public NewsFeedAccessConfig newsFeedAccessConfig;

	/**
	 * Returns id as a UUID. A null or unparsable id is replaced by a random UUID string, so later
	 * calls return that same value, but the article's id changes as a side effect.
	 */
	public UUID uuid() {
		if (id == null) {
			id = UUID.randomUUID().toString();
		}

		try {
			return UUID.fromString(id);
		} catch (Exception e) {
			UUID uuid = UUID.randomUUID();
			id = uuid.toString();
			return uuid;
		}
	}

	public String getHeadlineSummary() {
		return summary;
	}

	public String getHeadlineImageUrl() {
		return imageUrl;
	}

	public NewsListCellLayoutStyle getListLayoutStyleType() {
		// FEATURE articles always get the FEATURED style, whatever list_layout_style says.
		if (getType() == NewsArticleType.FEATURE){
			return NewsListCellLayoutStyle.FEATURED;
		}
		if (listLayoutStyle != null) {
			try {
				// Upper-casing with Locale.ROOT lets "featured" or "Featured" match the constant;
				// an unknown name throws, is logged, and falls through to NONE.
				return NewsListCellLayoutStyle.valueOf(listLayoutStyle.toUpperCase(Locale.ROOT));
			} catch (Exception ignored) {
				Log.error("Unsupported news cell style " + listLayoutStyle);
			}
		}
		return NewsListCellLayoutStyle.NONE;
	}

	public enum MeteredPaywallAccess {
		METERED,
		NO_ACCESS,
        FREE;

		@Override
		public final String toString() {
			// Lower-case names such as "no_access" are the JSON values that
			// getMeteredPaywallAccess compares against.
			return this.name().toLowerCase(Locale.ROOT);
		}
	}

	public NewsArticleType getType() {
		if (type != null) {
			try {
				// Null or unrecognised types become NORMAL; matching ignores case because the
				// value is upper-cased first.
				return NewsArticleType.valueOf(type.toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
                Log.error("Unsupported article type  " + type);
			}
		}

		return NewsArticleType.NORMAL;
	}

	public String getContentHTMLDocument() {
		return contentHtmlDocument;
	}

	public boolean shouldBeLoadedFromExternalUrl() {
		// True only when the HTML is null or empty and an external URL is set; an empty URL string
		// still counts as set.
		return TextUtils.isEmpty(contentHtmlDocument) && contentExternalUrl != null;
	}

	public boolean hasDownloadableAssets() {
		if (photoGalleries != null) {
		    for (List<NewsPhoto> photoGallery : photoGalleries) {
		        for (NewsPhoto photo : photoGallery) {
		            // One photo with a local name is enough; otherwise a non-empty assets list
		            // makes the article downloadable.
		            if (photo.getLocalName() != null) {
		                return true;
                    }
		        }
            }
        }

		return assets != null && assets.size() > 0;
	}

	public int statusLabelColor() {
		try {
			// The stored hex string gets a leading "#", so "FF0000" gives opaque red 0xFFFF0000. A
			// null or malformed value makes parseColor throw, and the method returns 0, which is
			// fully transparent.
			return Color.parseColor("#" + statusLabelColorString);
		} catch (Exception e) {
			return 0;
		}
	}

	public MeteredPaywallAccess getMeteredPaywallAccess() {
		// A missing value counts as metered. Comparisons are case-sensitive, so "FREE" is unknown
		// and also falls back to metered after a warning.
		if (meteredPaywallAccess == null || MeteredPaywallAccess.METERED.toString().equals(meteredPaywallAccess)) {
			return MeteredPaywallAccess.METERED;
		} else if (MeteredPaywallAccess.NO_ACCESS.toString().equals(meteredPaywallAccess)) {
			return MeteredPaywallAccess.NO_ACCESS;
		} else if (MeteredPaywallAccess.FREE.toString().equals(meteredPaywallAccess)) {
			return MeteredPaywallAccess.FREE;
		} else {
			Log.warn("Unknown metered paywall access type, defaulting to metered: " +
				meteredPaywallAccess);

			return MeteredPaywallAccess.METERED;
		}
	}

	@Override
	public NewsItemType getItemType() {
		return NewsItemType.ARTICLE;
	}
}
