/*
 * Downloads an issue's metadata into memory, optionally transforms it, and parses it as issue XML.
 * startDownload queues the request. Its completion callback checks the HTTP status, asks the
 * listener for a DataProcessor, and then hands work to the background executor, which processes
 * the bytes, checks their length and parses them. The outcome is posted back to the main thread.
 * The cancellation flag is checked at each stage, so nothing is reported after cancel.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.XMLParsingException;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Downloads the metadata xml file.
 */
public class MetadataDownload {
	/**
	 * Only one of succeed or fail is called for a download that is not cancelled; start and
	 * progress may come before it.
	 */
	public interface Listener {
		void metadataDownloadDidStart(MetadataDownload metadataDownload);

		void metadataDownloadProgressed(MetadataDownload metadataDownload, long totalReceivedBytes, long totalExpectedBytes);

		void metadataDownloadDidFailWithError(MetadataDownload metadataDownload, Exception error);

		/**
		 * Called on completion, before the bytes are processed. Returning null makes the raw
		 * downloaded bytes be parsed unchanged.
		 */
		DataProcessor metadataDownloadDataProcessor(MetadataDownload metadataDownload);

		/**
		 * Called when download finishes successfully.
		 */
		void metadataDownloadDidSucceed(MetadataDownload metadataDownload, byte[] data, Issue issue);
	}

	/**
	 * mURLDownload is set by startDownload and cleared by cancel; mRequiredContentLength is read
	 * later on the background thread when the length is checked.
	 */
	private IUrlDownloadQueue mURLDownloadQueue;
	private URLDownload mURLDownload;
	private boolean mCancelled;
	private long mRequiredContentLength;
	private Listener mListener;

	/**
	 * Working thread for parsing xml etc heavy stuff.
	 */
	private Executor mBackgroundExecutor;

	/**
	 * Construction only stores the collaborators; setListener must be called before startDownload.
	 */
	public MetadataDownload(IUrlDownloadQueue downloadQueue, Executor backgroundExecutor) {
		mURLDownloadQueue = downloadQueue;
		mBackgroundExecutor = backgroundExecutor;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * No code path resets the cancellation flag, and startDownload asserts it is false, so a
	 * cancelled instance cannot start another download.
	 */
	public void cancel() {
		if (mCancelled)
			return;

		mCancelled = true;

		if (null != mURLDownload) {
			mURLDownload.cancel();
			mURLDownload = null;
		}
	}



	//////////


	/**
	 * Start download from the URL.
	 * After receiving the downloaded meta data, an attempt is made to parse it as XML.
	 *  @param url
	 * @param requiredContentLength Negative value if unknown, positive value we know from somewhere.
	 */
	public void startDownload(URL url, long requiredContentLength, String userName, String password) {
		// These assertions require that setListener has been called and that cancel has not been
		// called.
		Assertions.assertTrue(mCancelled == false);
		Assertions.assertTrue(mListener != null);

		mRequiredContentLength = requiredContentLength;

		// The whole response body is held in memory and is read once on completion.
		mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
		if (userName != null && password != null) {
			mURLDownload.setBasicAuthentication(userName, password);
		}
		mURLDownload.setListener(new URLDownload.Listener() {
			@Override
			public void onStart(URLDownload urlDownload) {
				if (mCancelled) {
					return;
				}
				if (mListener == null) {
					return;
				}

				mListener.metadataDownloadDidStart(MetadataDownload.this);
			}

			@Override
			public void onDownloadProgress(URLDownload urlDownload) {
				if (mCancelled) {
					return;
				}
				if (mListener == null) {
					return;
				}

				mListener.metadataDownloadProgressed(MetadataDownload.this, urlDownload.getReceivedTotalLength(), urlDownload.getExpectedTotalContentLength());
			}

			@Override
			public void onCompletion(URLDownload urlDownload, boolean downloadSuccess, Exception requestError) {
				if (mCancelled) {
					return;
				}
				if (mListener == null) {
					return;
				}

				if (!downloadSuccess) {
					mListener.metadataDownloadDidFailWithError(MetadataDownload.this, new Exception("Download was not successful."));
					return;
				}

				// Any status other than 200 or 206 counts as a failure, even when the transfer
				// itself completed.
				int status = mURLDownload.getHttpStatusCode();
				if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL) {
					// Do nothing
				} else {
					String errorMessage = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", mURLDownload.getURL(), status);
					Log.error(errorMessage);
					mListener.metadataDownloadDidFailWithError(MetadataDownload.this, new Exception(errorMessage));
					return;
				}

				// Both values are captured here on the callback thread so that the background task
				// does not read them later.
				final byte[] downloadedBytes = urlDownload.getDownloadedBytes();
				final DataProcessor dataProcessor = mListener.metadataDownloadDataProcessor(MetadataDownload.this);

				// Processing and XML parsing run on the background executor so that large metadata
				// does not block the callback thread.
				mBackgroundExecutor.execute(new Runnable() {
					@Override
					public void run() {
						final byte[] finalByteArray;

						// The processor receives the whole body as one chunk.
						if (dataProcessor != null ) {
							finalByteArray = dataProcessor.processOnlyChunk(downloadedBytes);
						} else {
							finalByteArray = downloadedBytes;
						}

						// Try to parse XML data if original data length is matchable.
						final Issue issue;
						final Exception error;
						// Checks the processed length, not the raw length. With a required length
						// of 5000, a 4990-byte result fails without parsing; a longer result or a
						// non-positive required length goes on to the parser.
						if (mRequiredContentLength > 0 && finalByteArray.length < mRequiredContentLength) {
							issue = null;
							error = new Exception("Metadata content length mismatch: expected " + mRequiredContentLength + ", got " + finalByteArray.length);
						} else {
							IssueXMLParser xmlParser = new IssueXMLParser();
							Issue parsedIssue = null;
							Exception parsingError = null;
							try {
								parsedIssue = xmlParser.parse(new ByteArrayInputStream(finalByteArray));
							} catch (XMLParsingException e) {
								Log.error("error parsing xml", e);
								parsingError = new Exception("XML parsing error", e);
							}
							issue = parsedIssue;
							error = parsingError;
						}

						// The result is posted to the main looper so that listener callbacks run
						// on the main thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// A cancel that happened while the background work ran suppresses
								// both callbacks.
								if (mCancelled) {
									return;
								}
								if (issue != null && error == null) {
									mListener.metadataDownloadDidSucceed(MetadataDownload.this, finalByteArray, issue);
								} else {
									mListener.metadataDownloadDidFailWithError(MetadataDownload.this, error);
								}
							}
						});
					}
				});
			}
		});

		// The request only starts when the queue runs it, and from then on the callbacks above
		// drive the rest of the flow.
		mURLDownloadQueue.queueDownload(mURLDownload);
	}
}
