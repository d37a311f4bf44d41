/*
 * Wraps one URLDownload made by the queue's factory. start configures it, forwards its start,
 * progress and completion events to the FileDownloadListener, and queues it. cancel stops it once
 * it exists.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one URL to a file through the app's download queue. Only a 2xx answer counts as
 * success; any other status or an error is a failure carrying the status (0 when there was none).
 */
public class DownloadQueueFileDownload implements IFileDownload {
    private final String mUrl;
    private final int mTimeoutSeconds;
    private final String mDestinationPath;
    private final IUrlDownloadQueue mDownloadQueue;
    private final boolean mResumeDownloads;
    private URLDownload mUrlDownload;

    public DownloadQueueFileDownload(String url, int timeoutSeconds, String destinationPath,
                                     IUrlDownloadQueue downloadQueue, boolean resumeDownloads) {
        mUrl = url;
        mTimeoutSeconds = timeoutSeconds;
        mDestinationPath = destinationPath;
        mDownloadQueue = downloadQueue;
        mResumeDownloads = resumeDownloads;
    }

    @Override
    public void start(final FileDownloadListener listener) {
        // An unparsable URL fails at once, before anything is queued. mUrlDownload then stays
        // null, so cancel has nothing to stop.
        URL url = URLDownload.getUrlFromString(mUrl);
        if (url == null) {
            listener.onFailedDownload(this, 0, new MalformedURLException(mUrl));
            return;
        }

        mUrlDownload = mDownloadQueue.getUrlDownloadFactory().downloadToFile(url, new File(mDestinationPath));
        // The timeouts are given in seconds and converted to milliseconds; for example, 30 becomes
        // 30000.
        mUrlDownload.setConnectTimeout(mTimeoutSeconds * 1000);
        mUrlDownload.setReadTimeout(mTimeoutSeconds * 1000);
        // When resume is on, the download may continue a partial file already at mDestinationPath.
        mUrlDownload.setCanTryResume(mResumeDownloads);
        mUrlDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload urlDownload) {
                listener.onStart(DownloadQueueFileDownload.this);
            }

            @Override
            public void onDownloadProgress(URLDownload urlDownload) {
                listener.onDownloadProgress(DownloadQueueFileDownload.this,
                    urlDownload.getReceivedTotalLength(), urlDownload.getExpectedTotalContentLength());
            }

            @Override
            public void onCompletion(URLDownload urlDownload, boolean result, Exception exception) {
                int httpCode = urlDownload.getHttpStatusCode();
                // Success needs result to be true and integer division to leave 2. For example,
                // 204/100 = 2 passes, while 304/100 = 3 fails.
                if (result && httpCode / 100 == 2) {
                    listener.onSucceedDownloadToPath(DownloadQueueFileDownload.this, mDestinationPath, httpCode);
                } else {
                    listener.onFailedDownload(DownloadQueueFileDownload.this, httpCode, exception);
                }
            }
        });
        // No priority is passed here, so the queue chooses; Fetch's PrioritizingQueue turns this
        // call into a front-of-queue request.
        mDownloadQueue.queueDownload(mUrlDownload);
    }

    @Override
    public void cancel() {
        if (mUrlDownload != null) {
            mUrlDownload.cancel();
        }
    }
}
