/*
 * Downloads one file through a temporary download path and moves it to its destination. Work is
 * skipped whenever either file already exists with the expected size, and an expected size of -1
 * turns off all size checks. Disk checks and moves run on the filesystem executor. Every listener
 * callback is posted to the callback queue. The inner network download is created by the factory
 * only when really needed. As the inner download's listener, this class forwards its start and
 * progress and sends its result through the same verify-and-move step.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiekit.interfaces.RunnableQueue;

import java.io.File;
import java.util.concurrent.Executor;

public class ManifestFileDownload implements FileDownloadListener, IFileDownload {
    /**
     * Stays null until startActualDownload runs, so a cancel before then can only set the flag.
     */
    private IFileDownload mFileDownload;

    private FileDownloadListener mListener;

    private boolean mCancelled = false;

    private final String mDestinationPath;
    private final String mDownloadPath;
    private final long mDownloadSize;
    private final DownloadFactory mDownloadFactory;
    private final Executor mFilesystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public interface DownloadFactory {
        IFileDownload getDownload();
    }

    public ManifestFileDownload(final String destinationPath,
                                final String downloadPath,
                                final long downloadSize,
                                final DownloadFactory downloadFactory,
                                final Executor filesystemExecutor,
                                final RunnableQueue callbackQueue) {
        mDestinationPath     = destinationPath;
        mDownloadPath        = downloadPath;
        mDownloadSize        = downloadSize;
        mDownloadFactory     = downloadFactory;
        mFilesystemExecutor  = filesystemExecutor;
        mCallbackQueue       = callbackQueue;
    }

    // IFileDownload
    @Override
    public void start(final FileDownloadListener listener) {
        // Starting after cancel is silently ignored, and the listener never hears anything.
        if (mCancelled) {
            return;
        }
        mListener = listener;
        preflightCheck();
    }

    @Override
    public void cancel() {
        mCancelled = true;
        // With no inner download yet, the flag alone stops startActualDownload from creating one.
        if (mFileDownload == null) {
            return;
        }

        mFileDownload.cancel();
    }

    // FileDownloadListener
    @Override
    public void onFailedDownload(final IFileDownload download, final int httpCode, final Exception exception) {
        failed(httpCode, exception);
    }

    @Override
    public void onDownloadProgress(final IFileDownload download, final long totalBytesReceived, final long totalBytesExpected) {
        onDownloadProgress(totalBytesReceived, totalBytesExpected);
    }

    @Override
    public void onSucceedDownloadToPath(final IFileDownload download, final String outputPath, final int httpCode) {
        // The network result is checked and moved like a finished file found on disk, and the
        // inner HTTP status is dropped.
        fileDownloaded(outputPath);
    }

    @Override
    public void onStart(final IFileDownload download) {
        onStart();
    }

    // Internal
    private void preflightCheck() {
        mFilesystemExecutor.execute(() -> {
            File destinationFile = new File(mDestinationPath);
            if (destinationFile.exists()) {
                // An existing destination with a known, different size is deleted and downloaded
                // again. For example, expected 1000 but found 800. With size -1, any existing file
                // is accepted.
                if (mDownloadSize != -1 && destinationFile.length() != mDownloadSize) {
                    destinationFile.delete();
                    startActualDownload();
                    return;
                } else {
                    // Full progress is sent only for a known positive size; a zero-byte file sends
                    // no progress.
                    if (mDownloadSize > 0) {
                        notifyReceivedBytes(mDownloadSize, mDownloadSize);
                    }

                    successfulFileDownload(mDestinationPath);
                    return;
                }
            }

            File downloadFile = new File(mDownloadPath);
            if (downloadFile.exists()) {
                long downloadedSize = downloadFile.length();
                // Size -1 accepts whatever partial file exists, and fileDownloaded then skips its
                // size check too.
                if (mDownloadSize == -1) {
                    fileDownloaded(mDownloadPath);
                } else if (downloadedSize == mDownloadSize) {
                    notifyReceivedBytes(mDownloadSize, mDownloadSize);
                    fileDownloaded(mDownloadPath);
                } else {
                    // A partial file with the wrong size must be removed first. If the delete
                    // fails, the download fails with -1 and a null exception rather than
                    // downloading over it.
                    if (!downloadFile.delete()) {
                        failed(-1, null);
                        return;
                    }
                    startActualDownload();
                }
            } else {
                startActualDownload();
            }
        });
    }

    private void fileDownloaded(final String downloadPath) {
        mFilesystemExecutor.execute(() -> {
            File downloadedFile = new File(downloadPath);

            // Checks the size again after downloading. For example, an expected 1000 bytes and 999
            // received fails with -1 and no exception.
            if (downloadedFile.length() != mDownloadSize && mDownloadSize != -1) {
                failed(-1, null);
                return;
            }

            File targetFile = new File(mDestinationPath);
            // Missing parent directories are created; if that fails, the file is reported as
            // failed.
            if (!targetFile.getParentFile().exists()) {
                if (!targetFile.getParentFile().mkdirs()) {
                    failed(-1, null);
                    return;
                }
            }

            // renameTo moves the file into place; the success report carries the destination path,
            // not the temporary one.
            if (!downloadedFile.renameTo(targetFile)) {
                failed(-1, null);
            } else {
                successfulFileDownload(mDestinationPath);
            }
        });
    }

    /**
     * Posting every listener call to the callback queue means the listener receives all events on
     * that queue, whichever executor thread found the result.
     */
    private void failed(final int statusCode, final Exception exception) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onFailedDownload(this, statusCode, exception));
        }
    }

    private void successfulFileDownload(final String outputPath) {
        if (mListener != null) {
            // Success always reports -1 as the status, whether the file came from disk or from the
            // network.
            mCallbackQueue.post(() -> mListener.onSucceedDownloadToPath(this, outputPath, -1));
        }
    }

    private void notifyReceivedBytes(final long receivedBytes, final long expectedBytes) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onDownloadProgress(this, receivedBytes, expectedBytes));
        }
    }

    private void onDownloadProgress(final long totalBytesReceived, final long totalBytesExpected) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onDownloadProgress(this, totalBytesReceived, totalBytesExpected));
        }
    }

    private void onStart() {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onStart(this));
        }
    }

    private void startActualDownload() {
        // Runs on the callback queue and checks the flag there, so a cancel between the preflight
        // and this task stops the inner download from being created.
        mCallbackQueue.post(() -> {
            if (mCancelled) {
                return;
            }
            mFileDownload = mDownloadFactory.getDownload();
            mFileDownload.start(this);
        });
    }
}
