/*
 * Downloads a list of manifest files in parallel and reports them to one listener as a single job.
 * start asks the factory for one download per file and registers all of them, then starts them
 * with this object as their listener. Per-file callbacks are mapped back to their file and update
 * a state record keyed by relative path, from which combined progress is summed. Overall success
 * fires once every download has succeeded; the first failure cancels the remaining downloads and
 * reports failure. cancel sets a flag and clears all maps, so later callbacks are ignored.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.util.HashMap;
import java.util.List;

public class FilesDownload implements FileDownloadListener {
    interface FileDownloadFactory {
        IFileDownload downloadForFile(ManifestFile file);
    }

    interface FilesDownloadListener {
        void onDownloadProgress(FilesDownload download, long totalBytesReceived, long totalBytesExpected);
        void onFilesDownloadSuccess(FilesDownload download);
        void onFileCompleteDownload(FilesDownload download, ManifestFile file, String outputFile);
        void onFilesDownloadFailed(FilesDownload download, Exception exception);
    }

    private FilesDownloadListener mListener;

    /**
     * Holds only downloads that have not succeeded yet. Success removes the entry, so an empty map
     * means the whole batch is done, and cancelAllDownloads reaches only unfinished downloads.
     */
    private HashMap<ManifestFile, IFileDownload> mDownloads = new HashMap<>();
    /**
     * Reverse lookup from a callback's download to its file. Success does not remove entries here;
     * only cancel clears them.
     */
    private HashMap<IFileDownload, ManifestFile> mFilesLookup = new HashMap<>();
    /**
     * Keyed by relative path, so two files with the same relative path share one state record. The
     * states used are 0 when registered, 1 on start and 2 when finished.
     */
    private HashMap<String, FileDownloadState> mDownloadState = new HashMap<>();
    private boolean mIsCancelled = false;
    /**
     * Sums only positive sizes. For example, files of 100, -1 and 50 bytes expect 150.
     */
    private long mTotalbytesExpected = 0;

    private final List<ManifestFile> mFiles;
    private final FileDownloadFactory mDownloadFactory;

    FilesDownload(List<ManifestFile> files, FileDownloadFactory downloadFactory) {
        mFiles = files;
        mDownloadFactory = downloadFactory;
    }

    /**
     * Registers every file before starting any download. If a download finished during its own
     * start call, an unregistered remaining file would otherwise leave mDownloads empty and
     * trigger success too early.
     */
    public void start(FilesDownloadListener listener) {
        mListener = listener;

        mTotalbytesExpected = 0;

        for (ManifestFile file : mFiles) {
            IFileDownload fileDownload = mDownloadFactory.downloadForFile(file);
            // A null download aborts the batch: failed cancels the downloads already created (none
            // has started yet) and reports failure with a null exception.
            if (fileDownload == null) {
                failed(null);
                return;
            }

            mDownloads.put(file, fileDownload);
            mFilesLookup.put(fileDownload, file);
            FileDownloadState downloadState = new FileDownloadState();
            downloadState.downloadState = 0;
            mDownloadState.put(file.getRelativePath(), downloadState);
            if (file.getSize() > 0) {
                mTotalbytesExpected += file.getSize();
            }
        }

        for (ManifestFile file : mFiles) {
            IFileDownload fileDownload = mDownloads.get(file);
            fileDownload.start(this);
        }

        // With no files, no callbacks will ever arrive, so success is reported here.
        if (mFiles.isEmpty()) {
            checkForSuccess();
        }
    }

    /**
     * Setting the flag first makes callbacks that arrive during or after cancellation return
     * early. onStart has no flag check, but it finds nothing in the cleared lookup.
     */
    public void cancel() {
        mIsCancelled = true;
        cancelAllDownloads();
        mFilesLookup.clear();
        mDownloads.clear();
        mDownloadState.clear();
    }

    // FileDownloadListener
    @Override
    public void onSucceedDownloadToPath(IFileDownload download, String outputPath, int statusCode) {
        if (mIsCancelled) {
            return;
        }
        ManifestFile file = mFilesLookup.get(download);
        if (file == null) {
            return;
        }

        FileDownloadState downloadState = mDownloadState.get(file.getRelativePath());

        // If no progress was reported but the size is known, the full size is counted so the
        // totals still add up. For example, a 200-byte file with no progress adds 200.
        if (downloadState.totalBytesReceived == 0 && file.getSize() > 0) {
            downloadState.totalBytesReceived = file.getSize();
        }
        downloadState.downloadState = 2;
        mDownloads.remove(file);

        // Order of reporting: aggregated progress, then the per-file completion, then possibly
        // overall success.
        notifyProgress();
        if (mListener != null) {
            mListener.onFileCompleteDownload(this, file, outputPath);
        }

        checkForSuccess();
    }

    @Override
    public void onFailedDownload(IFileDownload download, int httpCode, Exception exception) {
        if (mIsCancelled) {
            return;
        }
        ManifestFile file = mFilesLookup.get(download);
        if (file == null) {
            return;
        }
        FileDownloadState downloadState = mDownloadState.get(file.getRelativePath());
        downloadState.downloadState = 2;
        // The failed download is still in mDownloads, so failed also calls cancel on it, along
        // with every other unfinished download.
        failed(exception);
    }

    @Override
    public void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected) {
        if (mIsCancelled) {
            return;
        }
        ManifestFile file = mFilesLookup.get(download);
        if (file == null) {
            return;
        }
        FileDownloadState downloadState = mDownloadState.get(file.getRelativePath());
        // Stores this file's cumulative byte count, replacing the previous value rather than
        // adding to it.
        downloadState.totalBytesReceived = totalBytesReceived;
        notifyProgress();
    }

    @Override
    public void onStart(IFileDownload download) {
        ManifestFile file = mFilesLookup.get(download);
        if (file == null) {
            return;
        }
        FileDownloadState downloadState = mDownloadState.get(file.getRelativePath());
        downloadState.downloadState = 1;
        notifyProgress();
    }

    private void notifyProgress() {
        long totalBytesReceived = 0;
        // Reports nothing while any file is still in state 0. For example, with three files of
        // which two have started, no progress is sent until the third starts.
        for (FileDownloadState downloadState : mDownloadState.values()) {
            if (downloadState.downloadState == 0) {
                return;
            }
            totalBytesReceived += downloadState.totalBytesReceived;
        }

        if (mListener != null) {
            mListener.onDownloadProgress(this, totalBytesReceived, mTotalbytesExpected);
        }
    }

    private void checkForSuccess() {
        if (mDownloads.size() > 0) {
            return;
        }

        if (mListener != null) {
            mListener.onFilesDownloadSuccess(this);
        }
    }

    /**
     * Does not set mIsCancelled, so callbacks from downloads still running are processed as usual.
     */
    private void failed(Exception exception) {
        cancelAllDownloads();

        if (mListener != null) {
            mListener.onFilesDownloadFailed(this, exception);
        }
    }

    private void cancelAllDownloads() {
        for (IFileDownload download : mDownloads.values()) {
            if (download != null) {
                download.cancel();
            }
        }
    }
}
