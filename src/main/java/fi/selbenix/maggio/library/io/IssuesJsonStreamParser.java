/*
 * Streams an issues feed with Gson's JsonReader and hands each complete issue to onRemoteIssue
 * without building the whole document in memory. The root may be an object whose issues arrays are
 * read, with other keys skipped, or a bare array; anything else throws. For every issue the
 * selector is reset, fields are read in whatever order they appear, and the selector chooses which
 * entry under all_variants becomes the issue's variant. Issues without that choice are counted as
 * failed, logged and skipped, and the counters keep growing across parse calls on the same
 * instance.
 */
package fi.selbenix.maggio.library.io;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.maggio.library.model.IapProducts;
import fi.selbenix.maggio.library.model.IapProducts.SubscriptionProduct;
import fi.selbenix.maggio.library.model.RemoteIssue;
import fi.selbenix.maggio.library.model.RemoteIssue.Variant;
import fi.selbenix.maggio.library.util.ParseUtils;
import fi.selbenix.richiekit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class IssuesJsonStreamParser {

	/**
	 * Fallback passed to ParseUtils.optString when reading published_at.
	 */
	public static final String NO_PUBLISHED_AT = "1970-01-01T00:00:00+00:00";

	private VariantSelector mVariantSelector;

	// issue parsing flag
	private boolean mIssueParseOK;

	/**
	 * Running counts of reported and skipped issues, used only in the skip warning.
	 */
	private int mNumIssuesParsed;
	private int mNumIssuesFailed;

	public IssuesJsonStreamParser(VariantSelector variantHandler) {
		if (variantHandler == null) {
			throw new IllegalArgumentException("variantHandler cannot be null");
		}
		mVariantSelector = variantHandler;
	}

	public void parse(Reader reader) throws IOException {
		parseRemoteIssues(new JsonReader(reader));
	}

	public void parse(InputStream stream) throws IOException {
		parse(new InputStreamReader(stream));
	}

	private void parseRemoteIssues(JsonReader reader) throws IOException {
		JsonToken token = reader.peek();
		if (token == JsonToken.BEGIN_OBJECT) {
			reader.beginObject();
			while (reader.hasNext()) {
				// A repeated issues key is parsed again, so its issues are reported as well.
				if ("issues".equals(reader.nextName())) {
					parseIssues(reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} else if (token == JsonToken.BEGIN_ARRAY) {
			parseIssues(reader);
		} else {
			throw new JsonSyntaxException("expected begin object or begin array but was: " + token);
		}
	}

	private void parseIssues(JsonReader reader) throws IOException {
		reader.beginArray();
		while (reader.hasNext()) {
			// Reset per issue so that the selector's state and this flag from one issue do not
			// carry into the next.
			mIssueParseOK = true;

			mVariantSelector.reset();
			parseIssue(reader);
		}
		reader.endArray();
	}

	private void parseIssue(JsonReader reader) throws IOException {
		reader.beginObject();
		boolean variantParsed = false;
		RemoteIssue remoteIssue = new RemoteIssue();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("guid".equals(name)) {
				// A JSON null here makes nextString throw, which aborts the whole parse rather
				// than skipping just this issue.
				remoteIssue.guid = reader.nextString();
			} else if ("name".equals(name)) {
				remoteIssue.name = reader.nextString();
			} else if ("product_name".equals(name)) {
				remoteIssue.productName = reader.nextString();
			} else if ("product_tag".equals(name)) {
				remoteIssue.productTag = reader.nextString();
			} else if ("published_at".equals(name)) {
				remoteIssue.publishedAt = ParseUtils.optString(reader, NO_PUBLISHED_AT);
			} else if ("iap_products".equals(name)) {
				parseIapProducts(reader, remoteIssue);
			} else if ("master_cover".equals(name)) {
				parseCover(reader, remoteIssue);
			} else if ("all_variants".equals(name)) {
				parseVariants(reader, remoteIssue);
				variantParsed = true;
			} else if ("version_state".equals(name)) {
				parseVersionState(reader, remoteIssue);
			} else if ("description".equals(name)) {
				// Only a string is taken. A null or any other type is skipped, so description
				// stays unset.
				if (reader.peek() == JsonToken.STRING) {
					remoteIssue.description = reader.nextString();
				} else {
					reader.skipValue();
				}
			} else {
				reader.skipValue();
			}
		}

		// The subclass is called before endObject, while the reader is still inside the issue
		// object. If it reads from reader, the endObject below no longer matches.
		if (variantParsed && (remoteIssue.variant != null) && mIssueParseOK) {
			mNumIssuesParsed++;
			onRemoteIssue(reader, remoteIssue);
		} else {
			mNumIssuesFailed++;
			Log.warn("issue is missing required data and is skipped, issue: " + remoteIssue + ", parsed: " + mNumIssuesParsed + ", failed: " + mNumIssuesFailed);
		}

		reader.endObject();
	}

	private void parseIapProducts(JsonReader reader, RemoteIssue remoteIssue) throws IOException {
		IapProducts iapProducts = new IapProducts();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();

			if ("single_product_id".equals(name)) {
				// Product ids are lower-cased with Locale.US so the result does not depend on the
				// device locale; for example, "Issue_X" becomes "issue_x".
				iapProducts.singleProductIdentifier = reader.nextString().toLowerCase(Locale.US);
			} else if ("bundle_product".equals(name)) {
				iapProducts.bundleProduct = reader.nextString().toLowerCase(Locale.US);
			} else if ("play_purchases_description".equals(name)) {
				iapProducts.purchasesDescription = reader.nextString();
			} else if ("play_subscription_products".equals(name)) {
				iapProducts.subscriptionProducts = parseIapSubscriptionProducts(reader);
			} else if ("purchases_description".equals(name)) {
				// The play_ keys win whatever their order. If purchases_description comes first,
				// play_purchases_description later overwrites it; if it comes second, the generic
				// value is skipped. Subscription products below follow the same rule.
				if (iapProducts.purchasesDescription == null) {
					iapProducts.purchasesDescription = reader.nextString();
				} else {
					reader.skipValue();
				}
			} else if ("subscription_products".equals(name)) {
				if (iapProducts.subscriptionProducts == null) {
					iapProducts.subscriptionProducts = parseIapSubscriptionProducts(reader);
				} else {
					reader.skipValue();
				}
			} else {
				reader.skipValue();
			}
		}
		remoteIssue.iapProducts = iapProducts;
		reader.endObject();
	}

	/**
	 * Every array element becomes a product even if it lacks an identifier, and unknown keys
	 * inside it are skipped.
	 */
	private static SubscriptionProduct[] parseIapSubscriptionProducts(JsonReader reader) throws IOException {
		List<SubscriptionProduct> subscriptionProducts = new ArrayList<>();

		reader.beginArray();
		while (reader.hasNext()) {
			SubscriptionProduct subscriptionProduct = new SubscriptionProduct();

			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("kind".equals(name)) {
					subscriptionProduct.kind = reader.nextString();
				} else if ("identifier".equals(name)) {
					subscriptionProduct.identifier = reader.nextString().toLowerCase(Locale.US);
				} else if ("autorenewing".equals(name)) {
					subscriptionProduct.autorenewing = reader.nextBoolean();
				} else if ("months".equals(name)) {
					subscriptionProduct.months = reader.nextInt();
				} else if ("product_tags".equals(name)) {
					reader.beginArray();
					List<String> productTags = new ArrayList<>();
					while (reader.hasNext()) {
						productTags.add(reader.nextString());
					}
					reader.endArray();
					subscriptionProduct.productTags = productTags.toArray(new String[productTags.size()]);
				} else {
					reader.skipValue();
				}
			}

			subscriptionProducts.add(subscriptionProduct);

			reader.endObject();
		}
		reader.endArray();

		// Sorted ascending by months, so 12, 1, 6 become 1, 6, 12. Collections.sort is stable, so
		// products with equal months keep their feed order.
		sortSubscriptionProducts(subscriptionProducts);

		return subscriptionProducts.toArray(new SubscriptionProduct[subscriptionProducts.size()]);
	}

	private static void sortSubscriptionProducts(List<SubscriptionProduct> subscriptionProducts) {
		Collections.sort(subscriptionProducts, (lhs, rhs) -> Integer.compare(lhs.months, rhs.months));
	}

	private void parseCover(JsonReader reader, RemoteIssue remoteIssue) throws IOException {
		String imageUrl = null;
		int width = 0;
		int height = 0;

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("url".equals(name)) {
				imageUrl = reader.nextString();
			} else if ("width".equals(name)) {
				width = reader.nextInt();
			} else if ("height".equals(name)) {
				height = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		// Without a url, the cover fields stay unset even if width and height were read.
		if (imageUrl == null) {
			Log.error("URL is missing. URL: " + imageUrl);
			return;
		}

		remoteIssue.coverImageUrl = imageUrl;
		// Stored as width x height; for example, 600 and 800 give "600x800". A missing dimension
		// counts as 0, so a missing width gives "0x800".
		remoteIssue.coverImageSize = width + "x" + height;
	}

	/**
	 * Unselected variants are skipped whole. The URLs, sizes, keys and source hash are read from a
	 * selected one, which is then handed to the selector to decide whether it becomes
	 * remoteIssue.variant.
	 */
	private void parseVariants(JsonReader reader, RemoteIssue remoteIssue) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String variantName = reader.nextName();

			if (!mVariantSelector.shouldParseVariant(variantName)) {
				reader.skipValue();
				continue;
			}

			Variant variant = new Variant();
			variant.name = variantName;

			reader.beginObject();
			while (reader.hasNext()) {
				String variantValue = reader.nextName();

				if ("archive_url".equals(variantValue)) {
					variant.archiveUrl = reader.nextString();
				} else if ("iv".equals(variantValue)) {
					variant.iv = reader.nextString();
				} else if ("key".equals(variantValue)) {
					variant.key = reader.nextString();
				} else if ("source_iv".equals(variantValue)) {
					variant.sourceIv = reader.nextString();
				} else if ("metadata_url".equals(variantValue)) {
					variant.metadataUrl = reader.nextString();
				} else if ("archive_size".equals(variantValue)) {
					variant.archiveSize = reader.nextLong();
				} else if ("metadata_size".equals(variantValue)) {
					variant.metadataSize = reader.nextLong();
				} else if ("source_hash".equals(variantValue)) {
					variant.sourceHash = reader.nextString();
				} else if ("source_size".equals(variantValue)) {
					variant.sourceSize = reader.nextLong();
				} else {
					reader.skipValue();
				}
			}

			// The selector sees the variant only after all its fields are read, and it alone
			// decides whether remoteIssue.variant is set. Because reset runs only between issues,
			// it can compare this variant with one chosen earlier in the same issue.
			mVariantSelector.onVariant(remoteIssue, variant);

			reader.endObject();
		}
		reader.endObject();
	}

	private void parseVersionState(JsonReader reader, RemoteIssue remoteIssue) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String versionType = reader.nextName();

			if ("metadata_version".equals(versionType)) {
				// Missing version keys leave the RemoteIssue defaults untouched.
				remoteIssue.metadataVersion = reader.nextInt();
			} else if ("package_version".equals(versionType)) {
				remoteIssue.packageVersion = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Called once per accepted issue, in feed order, on the thread running parse.
	 */
	protected abstract void onRemoteIssue(JsonReader reader, RemoteIssue remoteIssue);

	/**
	 * Chooses one variant per issue. reset runs before each issue, shouldParseVariant filters by
	 * name before any variant data is read, and onVariant receives each fully read candidate.
	 */
	public interface VariantSelector {

		void reset();

		boolean shouldParseVariant(String variant);

		// called with each parsed variant of remoteIssue
		void onVariant(RemoteIssue remoteIssue, Variant variant);
	}
}
