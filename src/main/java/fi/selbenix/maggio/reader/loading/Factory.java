/*
 * Keeps the rule engine, ad manager, download queue and file-system executor given at
 * construction, and passes them with the per-issue arguments to each new IssueLoadContext. Every
 * context built by one instance therefore shares the same four objects. If the IssueLoadContext
 * constructor throws, the exception is logged and null is returned, so callers must check for
 * null.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Currently this is not much of a factory, in fact just groups the necessary dependencies
 * required to create {@link IssueLoadContext}
 */
public class Factory {
	/**
	 * These fields are set only in the constructor and are handed unchanged to every context this
	 * instance creates.
	 */
	private RuleEngine mRuleEngine;
	private AdManager mAdManager;
	private IUrlDownloadQueue mDownloadQueue;
	private Executor mFileSystemExecutor;

	public Factory(RuleEngine ruleEngine,
			AdManager adManager,
			IUrlDownloadQueue urlDownloadQueue,
			Executor fileSystemExecutor
	) {
		mRuleEngine = ruleEngine;
		mAdManager = adManager;
		mDownloadQueue = urlDownloadQueue;
		mFileSystemExecutor = fileSystemExecutor;
	}

	/**
	 * Apart from the four stored dependencies, every argument is passed through in the order
	 * IssueLoadContext expects; the queue and executor are inserted just before the listener.
	 */
	public IssueLoadContext createIssueLoadContext(
			String productIdentifier,
			URL metadataURL,
			long metadataRequiredContentLength,
			int contentXMLVersion,
			boolean autobind,
			URL contentURL,
			long contentRequiredContentLength,
			int encryptionVersion,
			boolean isPreOrder,
			File issueDirectoryPath,
			File magazineDirectoryPath,
			File userDirectoryPath,
			File tmpDownloadDirectoryPath,
			File finalAssetsDirectoryPath,
			CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener
	) {
		// Catches any exception, not only checked ones, so a failing context constructor never
		// reaches the caller.
		try {
			IssueLoadContext loadContext = new IssueLoadContext(
					mRuleEngine,
					mAdManager,
					productIdentifier,
					metadataURL,
					metadataRequiredContentLength,
					contentXMLVersion,
					autobind,
					contentURL,
					contentRequiredContentLength,
					encryptionVersion,
					isPreOrder,
					issueDirectoryPath,
					magazineDirectoryPath,
					userDirectoryPath,
					tmpDownloadDirectoryPath,
					finalAssetsDirectoryPath,
					mDownloadQueue,
					mFileSystemExecutor,
					commonBitmapManagerInfoLoadListener
			);
			return loadContext;
		} catch (Exception e) {
			Log.error(e);
			return null;
		}
	}
}
