/*
 * Turns the issues feed into one batch that inserts new issues, updates known ones by guid and
 * then deletes rows the feed no longer lists. Each parsed issue becomes an insert or update
 * stamped with a batch id created for this run, and a final delete removes rows carrying any other
 * id. Issues whose remote package version is newer than the stored one are collected and handed to
 * the subclass.
 */
package fi.selbenix.maggio.library.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.SystemClock;

import com.google.gson.stream.JsonReader;

import fi.selbenix.maggio.library.io.IssuesJsonStreamParser.VariantSelector;
import fi.selbenix.maggio.library.model.IapProducts;
import fi.selbenix.maggio.library.model.RemoteIssue;
import fi.selbenix.maggio.library.model.RemoteIssue.Variant;
import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public abstract class IssuesHandler extends AbstractHandler {

	private VariantSelector mVariantSelector;

	public IssuesHandler(ContentResolver resolver, VariantSelector variantHandler) {
		super(resolver);
		mVariantSelector = variantHandler;
	}

	@Override
	public void parseAndApply(InputStream stream) throws IOException {
		super.parseAndApply(stream);
		// The per-row URIs are built with appendNotify(..., false), so observers hear about the
		// whole batch through this one call. The Reader overload does not send it.
		mResolver.notifyChange(RemoteIssues.CONTENT_URI, null, false);
	}

	@Override
	protected void parse(Reader reader, final ArrayList<ContentProviderOperation> batch) throws IOException {
		String batchId = nextBatchId();

		final List<RemoteIssue> issuesWithUpdatedArchives = new ArrayList<>();
		new IssuesJsonStreamParser(mVariantSelector) {
			@Override
			protected void onRemoteIssue(JsonReader reader, RemoteIssue remoteIssue) {
				final IapProducts iapProducts = remoteIssue.iapProducts;
				final Variant variant = remoteIssue.variant;

				ContentProviderOperation.Builder builder;
				// Both the existence check and the archive check read the local row before the
				// batch is applied. The comparison is therefore against the package version stored
				// by the previous run.
				if (RemoteIssues.issueExists(mResolver, remoteIssue.guid)) {
					Uri uri = RemoteIssues.appendNotify(RemoteIssues.buildRemoteIssueUri(remoteIssue.guid), false);
					builder = ContentProviderOperation.newUpdate(uri);
					if (IssueArchiveUpdatePolicy.INSTANCE.isArchiveUpdated(remoteIssue)) {
						issuesWithUpdatedArchives.add(remoteIssue);
					}
				} else {
					Uri uri = RemoteIssues.appendNotify(RemoteIssues.CONTENT_URI, false);
					builder = ContentProviderOperation.newInsert(uri);
					builder.withValue("guid", remoteIssue.guid);
				}
				builder
						.withValue("product_name", remoteIssue.productName)
						.withValue("created_at", "")
						.withValue("name", remoteIssue.name)
						.withValue("updated_at", "")
						.withValue("product_tag", remoteIssue.productTag)
						.withValue("published", remoteIssue.isPublished ? 1 : 0)
						.withValue("published_at", remoteIssue.publishedAt)
						.withValue("metadata_version", remoteIssue.metadataVersion)
						.withValue("package_version", remoteIssue.packageVersion)
						.withValue("description", remoteIssue.description)
						.withValue("cover_image_url", remoteIssue.coverImageUrl)
						.withValue("cover_image_size", remoteIssue.coverImageSize);

				// Purchase columns are written only when the feed had an iap_products object.
				// Otherwise an update leaves the stored purchase values in place.
				if (iapProducts != null) {
					builder
							.withValue("single_product_id", iapProducts.singleProductIdentifier)
							.withValue("bundle_product", iapProducts.bundleProduct)
							.withValue("subscription_product_ids", iapProducts.getSubscriptionProductIdentifiersCsv())
							.withValue("purchases_description", iapProducts.purchasesDescription);
				}

				// variant is non-null here because the parser only reports issues for which the
				// selector set a variant.
				builder
						.withValue("variant_name", variant.name)
						.withValue("archive_size", variant.archiveSize)
						.withValue("archive_url", variant.archiveUrl)
						.withValue("encryption_iv", variant.iv)
						.withValue("encryption_key", variant.key)
						.withValue("encryption_source_iv", variant.sourceIv)
						.withValue("metadata_size", variant.metadataSize)
						.withValue("metadata_url", variant.metadataUrl)
						.withValue("source_hash", variant.sourceHash)
						.withValue("source_size", variant.sourceSize)
						.withValue("batch_id", batchId);

				batch.add(builder.build());
			}
		}.parse(reader);

		// rows not touched by this batch are stale
		batch.add(ContentProviderOperation.newDelete(RemoteIssues.CONTENT_URI)
				.withSelection("batch_id <> ?", new String[]{ batchId })
				.build());

		// Called while parsing, before AbstractHandler applies the batch, so the new values are
		// not yet in the provider.
		onIssuesWithUpdatedArchives(issuesWithUpdatedArchives);
	}

	private String nextBatchId() {
		// Sums wall-clock and uptime milliseconds; for example, 1,700,000,000,000 plus 50,000
		// gives "1700000050000". The stale-row delete relies on this differing from ids stored by
		// earlier runs.
		return String.valueOf(System.currentTimeMillis() + SystemClock.uptimeMillis());
	}

	protected abstract void onIssuesWithUpdatedArchives(List<RemoteIssue> issuesWithUpdatedArchives);
}
