/*
 * Shares one underlying download among several DeduplicatedFileDownload requests for the same
 * content. An owner listener, held weakly, hears success or failure first. On success, the
 * filesystem executor copies the shared downloaded file to each registered destination and posts
 * each request's own result to the callback queue, then clears the list and deletes the shared
 * file. Failure, start and progress are forwarded straight to every non-cancelled request on the
 * calling thread. Callbacks iterate a snapshot of the list, so requests can be added or removed
 * meanwhile.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.interfaces.RunnableQueue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

class MultilistenerDownload implements FileDownloadListener {

    interface RichieFetchMultilistenerDownloadListener {
        void onSucceedDownloadToPath(MultilistenerDownload download, String outputPath);
        void onFailedDownload(MultilistenerDownload download, Exception exception);
    }

    /**
     * These package-visible fields are not read by any method of this class.
     */
    IFileDownload download;
    String hashId;

    /**
     * The weak reference keeps this download from holding its owner alive. Once the owner is
     * collected, owner notifications are skipped.
     */
    private WeakReference<RichieFetchMultilistenerDownloadListener> mListener;
    private List<DeduplicatedFileDownload> mListenerDownloads = new ArrayList<>();
    boolean isStarted;

    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public MultilistenerDownload(final Executor fileSystemExecutor, final RunnableQueue callbackQueue) {
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue      = callbackQueue;
    }

    public void setListener(RichieFetchMultilistenerDownloadListener listener) {
        mListener = new WeakReference<>(listener);
    }

    public void addListenerDownload(DeduplicatedFileDownload listener) {
        mListenerDownloads.add(listener);
    }

    public void removeListenerDownload(DeduplicatedFileDownload listener) {
        mListenerDownloads.remove(listener);
    }

    public int numListeners() {
        return mListenerDownloads.size();
    }

    // FileDownloadListener
    @Override
    public void onSucceedDownloadToPath(final IFileDownload download, final String outputPath, final int httpCode) {
        // The owner is told before any copy starts, because the copies run later on the executor.
        if (mListener != null && mListener.get() != null) {
            mListener.get().onSucceedDownloadToPath(this, outputPath);
        }

        mFileSystemExecutor.execute(() -> {
            for (DeduplicatedFileDownload fileDownload : listeners()) {

                // Make sure we're not wasting time if we got cancelled while copying
                if (fileDownload.isCancelled()) {
                    continue;
                }

                File destinationFile = new File(fileDownload.destinationPath());
                // The result of mkdirs is ignored; the existence check below decides instead, and
                // a still-missing parent counts as failure.
                destinationFile.getParentFile().mkdirs();
                boolean doesTargetFileExist = true;
                if (destinationFile.getParentFile().exists()) {
                    // An existing destination file is kept unchanged and counts as success without
                    // copying. Otherwise the copy result decides.
                    if (!destinationFile.exists()) {
                        File tmpFile = new File(outputPath);
                        doesTargetFileExist = Helpers.copyFile(tmpFile, destinationFile);
                    }
                } else {
                    doesTargetFileExist = false;
                }

                // Cancellation is checked again after the copy, which may be slow. A request
                // cancelled meanwhile gets no callback even if its file was already copied.
                if (!fileDownload.isCancelled() && fileDownload.mListener != null) {
                    boolean finalDoesTargetFileExist = doesTargetFileExist;
                    mCallbackQueue.post(() -> {
                        if (finalDoesTargetFileExist) {
                            fileDownload.mListener.onSucceedDownloadToPath(fileDownload, fileDownload.destinationPath(), httpCode);
                        } else {
                            fileDownload.mListener.onFailedDownload(fileDownload, httpCode, null);
                        }
                    });
                }
            }
            // The list is emptied after the loop, so numListeners reports 0 once the result has
            // been handed out.
            mListenerDownloads.clear();
            File tmpFile = new File(outputPath);
            // The shared file is deleted only after every copy, since each copy reads from it.
            boolean deleted = tmpFile.delete();
            if (!deleted) {
                Log.error("Couldn't remove downloaded file: " + outputPath);
            }
        });
    }

    @Override
    public void onFailedDownload(final IFileDownload download, final int httpCode, final Exception exception) {
        if (mListener != null && mListener.get() != null) {
            mListener.get().onFailedDownload(this, exception);
        }

        // Failure reaches each request on the calling thread, whereas success callbacks go through
        // the callback queue.
        for (DeduplicatedFileDownload fileDownload : listeners()) {
            if (!fileDownload.isCancelled() && fileDownload.mListener != null) {
                fileDownload.mListener.onFailedDownload(fileDownload, httpCode, exception);
            }
        }
        mListenerDownloads.clear();
    }

    @Override
    public void onDownloadProgress(final IFileDownload download, final long totalBytesReceived, final long totalBytesExpected) {
        for (DeduplicatedFileDownload fileDownload : listeners()) {
            if (!fileDownload.isCancelled() && fileDownload.mListener != null) {
                fileDownload.mListener.onDownloadProgress(fileDownload, totalBytesReceived, totalBytesExpected);
            }
        }
    }

    @Override
    public void onStart(final IFileDownload download) {
        for (DeduplicatedFileDownload fileDownload : listeners()) {
            if (!fileDownload.isCancelled() && fileDownload.mListener != null) {
                fileDownload.mListener.onStart(fileDownload);
            }
        }
    }

    /**
     * The snapshot lets requests be added or removed during a callback without breaking the
     * iteration.
     */
    private List<DeduplicatedFileDownload> listeners() {
        return new ArrayList<>(mListenerDownloads);
    }
}
