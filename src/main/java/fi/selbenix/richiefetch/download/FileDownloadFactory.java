/*
 * Builds retrying file downloads. Each call returns a RetryingFileDownload, whose lambda creates a
 * new DownloadQueueFileDownload for every attempt, using that attempt's timeout and the shared
 * download queue.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;
import fi.selbenix.richiekit.interfaces.RunnableQueue;

public class FileDownloadFactory implements IFileDownloadFactory {
    private final IUrlDownloadQueue mDownloadQueue;
    private final RunnableQueue mBackgroundQueue;

    public FileDownloadFactory(IUrlDownloadQueue downloadQueue, RunnableQueue backgroundQueue) {
        mDownloadQueue = downloadQueue;
        mBackgroundQueue = backgroundQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String destinationPath, boolean resumeDownloads) {
        // The lambda captures the url, destination and resume flag, so every attempt targets the
        // same file. Only the timeout changes per attempt: RetryingFileDownload passes 5 seconds
        // first and 60 after a retry.
        final RetryingFileDownload.TimeoutFileDownloadFactory timeoutFileDownloadFactory = timeout -> new DownloadQueueFileDownload(url, timeout, destinationPath, mDownloadQueue, resumeDownloads);
        // The background queue is where RetryingFileDownload posts its delayed retries.
        return new RetryingFileDownload(timeoutFileDownloadFactory, mBackgroundQueue);
    }
}
