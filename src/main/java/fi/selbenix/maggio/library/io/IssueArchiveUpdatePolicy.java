/*
 * Compares a feed issue with its locally stored row, looked up by guid through the content
 * resolver. isArchiveUpdated decides whether the feed carries a newer package, and
 * enforceUpdatePolicy then either discards the local files or restarts the local download. Every
 * method throws until configure has stored the context, ad manager and resolver. Work that touches
 * downloads is posted to the main looper, so it runs after the calling method has returned and its
 * cursor is closed.
 */
package fi.selbenix.maggio.library.io;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.model.RemoteIssue;
import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;
import fi.selbenix.maggio.library.service.IssueDownloader;
import fi.selbenix.maggio.library.util.IOUtils;

public enum IssueArchiveUpdatePolicy {

	INSTANCE;

	interface UpdatePolicyQuery {

		/**
		 * The index constants below must match the positions of the columns in this projection.
		 */
		String[] PROJECTION = {"package_version", "process_state", "product_tag"};
		int PACKAGE_VERSION = 0;
		int PROCESS_STATE = 1;
		int PRODUCT_TAG = 2;
	}

	/**
	 * Grouping the three dependencies lets configure publish them in one field assignment.
	 */
	static class Fields {
		private final Context context;
		private final AdManager adManager;
		private final ContentResolver contentResolver;

		Fields(Context context, AdManager adManager, ContentResolver contentResolver) {
			this.context = context;
			this.adManager = adManager;
			this.contentResolver = contentResolver;
		}
	}

	private Fields mFields;

	public final void configure(Context context, AdManager adManager) {
		mFields = new Fields(context, adManager, context.getContentResolver());
	}

	final boolean isArchiveUpdated(RemoteIssue remoteIssue) {
		if (mFields == null) {
			throw new IllegalStateException("Instance not configured");
		}

		Cursor cr = null;
		try {
			Uri localIssueUri = RemoteIssues.buildRemoteIssueUri(remoteIssue.guid);
			cr = mFields.contentResolver.query(localIssueUri, UpdatePolicyQuery.PROJECTION, null, null, null);
			if (cr == null || !cr.moveToFirst()) {
				return false;
			}

			final int localPackageVersion = cr.getInt(UpdatePolicyQuery.PACKAGE_VERSION);
			// Only a strictly higher remote version counts. For example, remote 3 against local 2
			// is true, while equal versions are false, and an issue with no local row is also
			// false.
			return remoteIssue.packageVersion > localPackageVersion;
		} finally {
			IOUtils.close(cr);
		}
	}

	public final void enforceUpdatePolicy(RemoteIssue remoteIssue) {
		if (mFields == null) {
			throw new IllegalStateException("Instance not configured");
		}

		Cursor cr = null;
		try {
			Uri localIssueUri = RemoteIssues.buildRemoteIssueUri(remoteIssue.guid);
			cr = mFields.contentResolver.query(localIssueUri, UpdatePolicyQuery.PROJECTION, null, null, null);
			if (cr == null || !cr.moveToFirst()) {
				return;
			}

			final String localProcessState = cr.getString(UpdatePolicyQuery.PROCESS_STATE);
			final String localProductTag = cr.getString(UpdatePolicyQuery.PRODUCT_TAG);

			// Issues at rest in these states have their process state cleared and their download
			// directory removed. Any other state is handled by cancelling and restarting the
			// download instead.
			if ("READY".equals(localProcessState) || "PAUSED".equals(localProcessState) || "UNKNOWN".equals(localProcessState)) {
				deleteIssue(remoteIssue.guid);
			} else { // other states are covered by canceling and restarting the download
				Handler h = new Handler(Looper.getMainLooper());
				h.post(() -> IssueDownloader.INSTANCE.cancelAndRestartDownload(localIssueUri));
			}

			// Observers of the issue's product tag URI are told to reload, including observers of
			// descendant URIs.
			Uri byProductTagUri = RemoteIssues.buildByProductTagUri(localProductTag);
			mFields.contentResolver.notifyChange(byProductTagUri, null, true);
		} finally {
			IOUtils.close(cr);
		}
	}

	private void deleteIssue(String issueGuid) {
		if (mFields == null) {
			throw new IllegalStateException("Instance not configured");
		}

		Uri remoteIssueUri = RemoteIssues.buildRemoteIssueUri(issueGuid);
		RemoteIssues.clearProcessState(mFields.contentResolver, remoteIssueUri);

		Handler h = new Handler(Looper.getMainLooper());
		h.post(() -> Librarian.cleanIssueDownloadDir(mFields.context, issueGuid, mFields.adManager));
	}
}
