package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Downloads one issue file to disk and can resume it. It can also detect that a complete copy
 * already exists on disk. Usage order: configure, setListener, then either startDownload, or
 * startProcessingExistingFile followed by continueDownload once the listener hears back.
 */
public class IssueDownload {
	/**
	 * Every callback has an empty default, so subclasses override only what they need.
	 */
	public static abstract class Listener {
		/**
		 * Called right before the download is started.
		 */
		public void issueDownloadDidStart(IssueDownload issueDownload) {}

		/**
		 * Called when we received the response headers from the download.
		 * @param issueDownload
		 * @param isResumedDownload If we are using existing data bytes from previous download
		 * @param resumedByteRangeBegin The range begin value of the resumed download
		 */
		public void issueDownloadReceivedResponse(
				IssueDownload issueDownload,
				boolean isResumedDownload,
				long resumedByteRangeBegin
		) {}

		/**
		 * Called multiple times to receive download progress in bytes.
		 */
		public void issueDownloadBytesReceived(IssueDownload issueDownload, long totalReceivedBytes, long totalExpectedBytes) {}

		/**
		 * Called when download finishes successfully.
		 */
		public void issueDownloadDidSucceed(IssueDownload issueDownload) {}

		/**
		 * Called if download fails for whatever reason.
		 */
		public void issueDownloadDidFailWithError(IssueDownload issueDownload, Exception error) {}

		/**
		 * Called once the processing of an existing file found on disk is complete.
		 */
		public void issueDownloadDidProcessExistingFile(IssueDownload issueDownload) {}

		/**
		 * Called if we got this info from the server.
		 */
		public void issueDownloadReceivedRequiredContentLength(IssueDownload issueDownload, long contentLength) {}
	}

	//////////


	private final static int BUFFER_SIZE = 8192;

	private IUrlDownloadQueue mURLDownloadQueue;
	private URLDownload mURLDownload;
	private long mRequiredContentLength;
	private boolean mCancelled;
	private boolean mIsDownloading;
	private Listener mListener;
	private File mDestinationFile;

	/*
	 * Processing/downloading an existing file found from disk can happen on a different thread.
	 * Here we keep track of the cumulated downloaded length if existing file was found from disk.
	 */
	private long mProcessedBytesCount;

	/*
	 * false until we know if we found a full previously downloaded file from disk.
	 *
	 * 1. If yes, then we should not download anything.
	 * 2. If not, we should download the file, so that downloading begins from the last position.
	 */
	private boolean mProcessingFoundFullFile;

	private Executor mFileSystemExecutor;
	private Handler mMainThreadHandler;

	//////////


	public URL getURL() {
		if (mURLDownload == null) {
			return null;
		}
		return mURLDownload.getURL();
	}


	public IssueDownload(IUrlDownloadQueue downloadQueue, Executor fileSystemExecutor) {
		mURLDownloadQueue = downloadQueue;
		mFileSystemExecutor = fileSystemExecutor;
		mMainThreadHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Call before using the instance.
	 *
	 * @param url
	 * @param destinationFile
	 * @param requiredContentLength A negative value if the expected length is unknown.
	 */
	public void configure(URL url, File destinationFile, long requiredContentLength) {
		configure(url, destinationFile, requiredContentLength, null, null);
	}

	/**
	 * Resets the cancel and downloading flags and replaces any previous URLDownload. The listener
	 * must be set before the download starts, because callbacks use mListener without a null
	 * check.
	 */
	public void configure(URL url, File destinationFile, long requiredContentLength, String userName, String password) {
		mRequiredContentLength = requiredContentLength;
		mDestinationFile = destinationFile;
		mCancelled = false;
		mIsDownloading = false;

		mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToFile(url, destinationFile);
		// Only identity encoding is allowed. Byte counts, content lengths and resume offsets must
		// then refer to the stored file bytes rather than a compressed transfer.
		mURLDownload.setRequestHeader("Accept-Encoding", "identity, *;q=0");
		mURLDownload.setConnectTimeout(60000);
		mURLDownload.setReadTimeout(60000);
		if (userName != null && password != null) {
			mURLDownload.setBasicAuthentication(userName, password);
		}

		mURLDownload.setListener(new URLDownload.Listener() {
			@Override
			public void onStart(URLDownload urlDownload) {
				Assertions.assertMainThread();

				if (mCancelled) {
					return;
				}

				mListener.issueDownloadDidStart(IssueDownload.this);
			}

			@Override
			public void onReceivedResponse(URLDownload urlDownload) {
				Assertions.assertMainThread();

				if (mCancelled) {
					return;
				}

				int status = mURLDownload.getHttpStatusCode();
				// 416 is let through at the response stage, but onCompletion only counts 200 and
				// 206 as success.
				if (status != HttpURLConnection.HTTP_OK
						&& status != HttpURLConnection.HTTP_PARTIAL
						&& status != 416) {
					mURLDownload.cancel();
					mURLDownload = null;
					mIsDownloading = false;

					mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception("Received HTTP status code: " + status));
					return;
				}

				boolean isResumedDownload = status == HttpURLConnection.HTTP_PARTIAL;

				long rangeBegin = mURLDownload.getRangeBeginValue();
				// The resume offset is reported only when the server answered 206. Otherwise the
				// data is treated as starting from 0.
				long resumedByteRangeBegin = isResumedDownload ? rangeBegin : 0;
				if (rangeBegin > 0 && !isResumedDownload) {
					// Server ignored our byte-range request
					Log.warn("Server didn't resume download for url " + mURLDownload.getURL());
				}

				// If server replies telling how big is this thing, trust that data.
				// Otherwise, keep the required length we were given.
				// But if the values match, report only once.
				long expectedTotalContentLength = mURLDownload.getExpectedTotalContentLength();
				// Example: required -1 and server 5000 adopts 5000 and reports it once. Required
				// 5000 and server 6000 fails the download. A required length of 0 is kept as is.
				if (expectedTotalContentLength <= 0) {
					// Nothing new learned
				} else if (mRequiredContentLength < 0) {
					mRequiredContentLength = expectedTotalContentLength;
					mListener.issueDownloadReceivedRequiredContentLength(IssueDownload.this, mRequiredContentLength);
				} else if (mRequiredContentLength != expectedTotalContentLength) {
					if (mRequiredContentLength > 0
							&& expectedTotalContentLength > 0) {
						// Both have valid values
						// Still something is wrong with the downloaded bytes length
						String errorMessage = String.format(Locale.US, "Received expected content length %d doesn't match required length %d for URL '%s'.", expectedTotalContentLength, mRequiredContentLength, mURLDownload.getURL());
						Log.error(errorMessage);
						mURLDownload.cancel();
						mURLDownload = null;
						mIsDownloading = false;
						mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(errorMessage));
						return;
					}
				}

				mListener.issueDownloadReceivedResponse(IssueDownload.this, isResumedDownload, resumedByteRangeBegin);
			}

			@Override
			public void onDownloadProgress(URLDownload urlDownload) {
				mListener.issueDownloadBytesReceived(IssueDownload.this, mURLDownload.getReceivedTotalLength(), mURLDownload.getExpectedTotalContentLength());
			}

			@Override
			public void onCompletion(URLDownload urlDownload, boolean downloadSuccess, Exception requestError) {
				Assertions.assertMainThread();

				if (mCancelled) {
					return;
				}

				// Cleared before notifying, so isDownloading() is already false inside the
				// listener callbacks.
				mIsDownloading = false;

				if (!downloadSuccess) {
					mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception("Download was not successful."));
					return;
				}

				int status = mURLDownload.getHttpStatusCode();
				if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL) {
					mListener.issueDownloadDidSucceed(IssueDownload.this);
				} else {
					String errorMessage = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", mURLDownload.getURL(), status);
					Log.error(errorMessage);
					mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(errorMessage));
				}
			}
		});
	}


	public void setListener(Listener listener) {
		mListener = listener;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * Idempotent. After cancel, the start, response and completion callbacks return early.
	 */
	public void cancel() {
		if (mCancelled) {
			return;
		}

		mCancelled = true;
		mIsDownloading = false;

		if (mURLDownload != null) {
			mURLDownload.cancel();
			mURLDownload = null;
		}
	}

	public boolean isDownloading() {
		return mIsDownloading;
	}


	/**
	 * When a complete file was found on disk, returns its length. Otherwise this requires a live
	 * URLDownload, that is, configured and not cancelled.
	 */
	public long getTotalDownloadedLength() {
		if (mProcessingFoundFullFile) {
			return mProcessedBytesCount;
		}
		return mURLDownload.getReceivedTotalLength();
	}


	/**
	 * Returns false if nothing is on disk. If it returns true, issueDownloadDidProcessExistingFile
	 * follows later on the main thread, unless the download is cancelled first.
	 */
	public boolean startProcessingExistingFile() {
		// Check if some of the file has been downloaded
		if (mDestinationFile.exists() == false) {
			return false;
		}

		// Process the existing file on background queue,
		// because that might take a while for longer files.
		mFileSystemExecutor.execute(new Runnable() {
			@Override
			public void run() {
				readAndNotifyDataForExistingFile();
			}
		});

		return true;
	}

	public void startDownload() {
		// Clearing the flag first lets queueDownload's cancel check pass on a restart.
		mCancelled = false;
		mIsDownloading = true;

		queueDownload();
	}

	/**
	 * Call after issueDownloadDidProcessExistingFile. A complete file is reported as a resumed
	 * response at its own length, then as success, with no network request.
	 */
	public void continueDownload() {
		if (mProcessingFoundFullFile) {
			mListener.issueDownloadReceivedResponse(IssueDownload.this, true, mProcessedBytesCount);
			mListener.issueDownloadDidSucceed(IssueDownload.this);
		} else {
			startDownload();
		}
	}


	//////////


	private void queueDownload() {
		if (mCancelled) {
			return;
		}

		mURLDownloadQueue.queueDownload(mURLDownload);
	}

	/**
	 * Checks the length of the existing file on disk.
	 * If this file is not complete, the download should resume.
	 */
	private void readAndNotifyDataForExistingFile() {
		Assertions.assertNotMainThread();

		// Both fields are set on the file system executor before the main-thread notification is
		// posted.
		mProcessedBytesCount = mDestinationFile.length();

		// Only if the known required length matches the file, we don't have to download any more bytes
		mProcessingFoundFullFile = mRequiredContentLength > 0 && mRequiredContentLength == mProcessedBytesCount;

		if (mCancelled) {
			return;
		}

		// Notify back on main thread.
		// The info delivered with this callback can for example be used to set progress UI state.
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCancelled) {
					return;
				}
				mListener.issueDownloadDidProcessExistingFile(IssueDownload.this);
			}
		});
	}
}
