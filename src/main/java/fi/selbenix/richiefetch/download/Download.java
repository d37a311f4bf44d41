/*
 * Runs in three stages. start posts the provider's start to the callback queue. onComplete builds
 * a FilesDownload that creates each file's download through downloadForFile.
 * onFilesDownloadSuccess writes the registry on the file-system executor and then posts success.
 * Each file becomes a ManifestFileDownload whose bytes come from the Deduplicator into a temp
 * path. mCancelled silences most delegate calls, and cancel also stops the provider and any
 * running FilesDownload.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestFile;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.interfaces.RunnableQueue;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Gets a manifest, downloads its files into the content folder and records them in the registry.
 * The delegate hears progress, each finished file and the end, on the callback queue.
 */
public class Download implements ManifestProvider.Completion, FilesDownload.FilesDownloadListener {
    public interface DownloadDelegate {
        void onDownloadSuccess(Download download);
        void onDownloadFail(Download download, Exception exception);
        void onDownloadProgress(Download download, long bytesDownloaded, long totalBytes);
        void onFileDownloadedToRelativePath(Download download, String fileRelativePath);
    }

    private final ManifestProvider mManifestProvider;
    /**
     * Where the manifest is stored, or null for a manifest given in memory.
     */
    private final String mManifestPath;
    private final String mContentDir;
    private final DownloadDelegate mDelegate;
    private final ManifestRegistry mRegistry;
    private final DeduplicatedFileDownload.Deduplicator mDeduplicator;
    private final File mTempDir;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private Manifest mManifest;
    private FilesDownload mFilesDownload;
    private boolean mCancelled = false;

    public Download(ManifestProvider manifestProvider, String manifestPath, String contentDir, DownloadDelegate delegate,
                    ManifestRegistry registry, DeduplicatedFileDownload.Deduplicator deduplicator, File tempDir,
                    Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mManifestProvider = manifestProvider;
        mManifestPath = manifestPath;
        mContentDir = contentDir;
        mDelegate = delegate;
        mRegistry = registry;
        mDeduplicator = deduplicator;
        mTempDir = tempDir;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    public void start() {
        // Posting makes the provider start on the callback queue even when start is called from
        // another thread.
        mCallbackQueue.post(() -> mManifestProvider.start(this));
    }

    public void cancel() {
        mCallbackQueue.post(() -> {
            // The flag is set before anything is stopped, so completions that are already queued
            // find it set and are ignored.
            mCancelled = true;
            mManifestProvider.cancel();
            // mFilesDownload is null until the manifest arrives; before that, only the provider
            // needs stopping.
            if (mFilesDownload != null) {
                mFilesDownload.cancel();
            }
        });
    }

    // ManifestProvider.Completion
    @Override
    public void onComplete(Manifest manifest, boolean success) {
        if (mCancelled) {
            return;
        }
        if (!success) {
            // The provider reports only a boolean, so a generic exception is created here.
            mDelegate.onDownloadFail(this, new Exception("Manifest download failed"));
            return;
        }
        mManifest = manifest;
        // Passing downloadForFile lets FilesDownload create each file's download when it needs it.
        mFilesDownload = new FilesDownload(manifest.getFiles(), this::downloadForFile);
        mFilesDownload.start(this);
    }

    private IFileDownload downloadForFile(ManifestFile file) {
        String destinationPath = new File(mContentDir, file.getRelativePath()).getAbsolutePath();
        // Each destination has its own partial file, so two Downloads of one hash id don't collide.
        String downloadPath = new File(mTempDir, Helpers.sha256Hash(destinationPath)).getAbsolutePath();
        // The supplier creates the Deduplicator handle only when ManifestFileDownload asks for it,
        // and that handle writes into downloadPath.
        return new ManifestFileDownload(destinationPath, downloadPath, file.getSize(),
            () -> mDeduplicator.downloadForFile(file, downloadPath), mFileSystemExecutor, mCallbackQueue);
    }

    // FilesDownload.FilesDownloadListener
    @Override
    public void onDownloadProgress(FilesDownload download, long totalBytesReceived, long totalBytesExpected) {
        if (!mCancelled) {
            mDelegate.onDownloadProgress(this, totalBytesReceived, totalBytesExpected);
        }
    }

    @Override
    public void onFileCompleteDownload(FilesDownload download, ManifestFile file, String outputFile) {
        // Reports the file's relative path from the manifest, not the absolute outputFile.
        mDelegate.onFileDownloadedToRelativePath(this, file.getRelativePath());
    }

    @Override
    public void onFilesDownloadSuccess(FilesDownload download) {
        // The registry write runs on the file-system executor, in order with the copies queued
        // there. Success is posted only after the write, so the delegate hears of it once the
        // manifest is registered.
        mFileSystemExecutor.execute(() -> {
            if (mManifestPath != null) {
                mRegistry.registerManifestFromPath(mManifestPath, mContentDir);
            } else {
                mRegistry.registerEphemeralManifest(mManifest, mContentDir);
            }
            mCallbackQueue.post(() -> {
                // A cancel that arrives during the registry write suppresses this callback, but
                // the registration remains.
                if (!mCancelled) {
                    mDelegate.onDownloadSuccess(this);
                }
            });
        });
    }

    @Override
    public void onFilesDownloadFailed(FilesDownload download, Exception exception) {
        if (!mCancelled) {
            // A null exception is replaced with a generic one, so the delegate always receives a
            // non-null exception.
            mDelegate.onDownloadFail(this, exception != null ? exception : new Exception("File download failed"));
        }
    }
}
