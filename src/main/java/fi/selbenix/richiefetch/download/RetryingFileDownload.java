/*
 * Wraps one file download in retries. Each attempt gets a fresh inner download from the factory,
 * with a short timeout the first time and a longer one afterwards. Retryable statuses restart the
 * download after a delay chosen by DownloadRetry. Other outcomes go straight to the listener. A
 * generation counter voids retries still waiting when cancel is called. Progress is forwarded only
 * when it rises above the highest total already reported, so the listener never sees the count go
 * backwards across attempts.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiekit.Mutable;
import fi.selbenix.richiekit.interfaces.RunnableQueue;
import fi.selbenix.richiekit.networking.DownloadRetry;

public class RetryingFileDownload implements FileDownloadListener, IFileDownload {
    interface TimeoutFileDownloadFactory {
        IFileDownload getFileDownload(int timeoutSeconds);
    }

    /**
     * Created on the first retry, so null marks the first attempt, which gets the 5-second
     * timeout.
     */
    private DownloadRetry mDownloadRetry;
    private long mBytesReceived;
    private IFileDownload mFileDownload;
    private FileDownloadListener mFileDownloadListener;
    private long mHighestNotifiedReceivedBytes = 0;
    /**
     * Bumped by cancel. Pending retries capture its value and run only if it is unchanged.
     */
    private int mRetryGeneration = 0;

    private final TimeoutFileDownloadFactory mDownloadFactory;
    private final RunnableQueue mDelayedRetryQueue;

    RetryingFileDownload(final TimeoutFileDownloadFactory downloadFactory,
                         final RunnableQueue delayedRetryQueue) {
        mDownloadFactory    = downloadFactory;
        mDelayedRetryQueue  = delayedRetryQueue;
    }

    // IFileDownload
    @Override
    public void start(FileDownloadListener listener) {
        // Resetting per attempt means the retry decision uses only the bytes received by the
        // current attempt.
        mBytesReceived = 0;
        boolean firstDownload = mDownloadRetry == null;
        mFileDownloadListener = listener;
        // The first attempt uses a 5-second timeout and every attempt after a retry uses 60
        // seconds.
        mFileDownload = mDownloadFactory.getFileDownload(firstDownload ? 5 : 60);
        mFileDownload.start(this);
    }

    @Override
    public void cancel() {
        mRetryGeneration++;
        if (mFileDownload != null) {
            mFileDownload.cancel();
        }
    }

    // FileDownloadListener
    @Override
    public void onSucceedDownloadToPath(IFileDownload download, String outputPath, int httpCode) {
        // A completed download that carries a retryable status is treated as a failure and
        // retried.
        if (DownloadRetry.isRetryableFailureHTTPStatus(httpCode)) {
            retryDownloadWithStatusCode(httpCode, null);
        } else if (mFileDownloadListener != null) {
            mFileDownloadListener.onSucceedDownloadToPath(this, outputPath, httpCode);
        }
    }

    @Override
    public void onFailedDownload(IFileDownload download, int httpCode, Exception exception) {
        final int httpStatusGroup = httpCode / 100;
        // Integer division groups the status: 204 / 100 is 2, so a failure reported with any 2xx
        // code is retried. Other codes are retried only if DownloadRetry deems them retryable.
        boolean isRetryableHTTPStatus = httpStatusGroup == 2 || DownloadRetry.isRetryableFailureHTTPStatus(httpCode);

        if (isRetryableHTTPStatus) {
            retryDownloadWithStatusCode(httpCode, exception);
        } else {
            mFileDownloadListener.onFailedDownload(this, httpCode, exception);
        }
    }

    @Override
    public void onStart(final IFileDownload download) {

    }

    @Override
    public void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected) {
        mBytesReceived = totalBytesReceived;
        // For example, if attempt one reached 500 bytes, attempt two's reports of 200 and 400 are
        // suppressed, and 600 is forwarded.
        if (mHighestNotifiedReceivedBytes >= mBytesReceived) {
            return;
        }
        mHighestNotifiedReceivedBytes = mBytesReceived;

        if (mFileDownloadListener != null) {
            mFileDownloadListener.onDownloadProgress(this, totalBytesReceived, totalBytesExpected);
        }
    }

    // Internal
    private void retryDownloadWithStatusCode(final int httpCode, final Exception exception) {
        if (mDownloadRetry == null) {
            mDownloadRetry = new DownloadRetry();
        }

        final Mutable<Float> nextRetryDelay = new Mutable<>(0.0f);
        // The overload that takes bytes is used once the current attempt has received data; both
        // fill in the next delay in seconds.
        final boolean attemptRetry = (mBytesReceived > 0) ? mDownloadRetry.shouldRetry(mBytesReceived, nextRetryDelay) : mDownloadRetry.shouldRetry(nextRetryDelay);
        // Converts seconds to milliseconds, so 1.5 becomes 1500.
        final long delayMilliseconds = (long) (nextRetryDelay.getObject() * 1000);

        if (attemptRetry) {
            // Capturing the generation now makes a cancel during the delay turn this retry into a
            // no-op.
            final int generation = mRetryGeneration;
            mDelayedRetryQueue.postDelayed(delayMilliseconds, () -> {
                if (generation == mRetryGeneration) {
                    start(mFileDownloadListener);
                }
            });
        } else if (mFileDownloadListener != null) {
            // When DownloadRetry declines to retry, the last status and exception are passed on
            // unchanged.
            mFileDownloadListener.onFailedDownload(this, httpCode, exception);
        }
    }
}
