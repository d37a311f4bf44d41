/*
 * Builds the machinery that all manifest downloads share, then creates and starts Download objects
 * on top of it. A single-thread executor does the file-system work, and a main-thread queue
 * delivers callbacks. The registry, executor and queue are handed to every Download and to both
 * Deduplicators. The two Deduplicators differ only in their download factory and their temp
 * folder. The prioritized one sends requests through PrioritizingQueue and keeps its partial files
 * in a "prioritized" subfolder. Each start method wraps a ManifestProvider in a Download, starts
 * it and returns it so the caller can cancel it.
 */
package fi.selbenix.richiefetch;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.richiefetch.download.DeduplicatedFileDownload;
import fi.selbenix.richiefetch.download.Download;
import fi.selbenix.richiefetch.download.FileDownloadFactory;
import fi.selbenix.richiefetch.download.ManifestDownload;
import fi.selbenix.richiefetch.download.ManifestProvider;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.async.RunnableHandlerQueue;
import fi.selbenix.richiekit.files.AtomicFileDataStore;
import fi.selbenix.richiekit.files.RelativePathFactory;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;
import fi.selbenix.richiekit.interfaces.RunnableQueue;
import fi.selbenix.richiekit.interfaces.UrlDownloadFactory;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * Downloads manifest-described file sets into content folders. Files are shared by hash id
 * between downloads and with what earlier downloads left in place, which the registry remembers
 * across restarts. Callbacks arrive on the main thread.
 */
public class Fetch {
    private final File mTempDir;
    private final IUrlDownloadQueue mDownloadQueue;
    private final ManifestRegistry mRegistry;
    /**
     * One thread runs the file-system tasks one after another in the order they are submitted, so
     * registry writes, local copies and file checks never run concurrently.
     */
    private final Executor mFileSystemExecutor = Executors.newSingleThreadExecutor();
    /**
     * Handed to every component built here, so each of them posts its callbacks onto the same
     * main-thread queue.
     */
    private final RunnableQueue mCallbackQueue = new RunnableHandlerQueue().newMainThreadQueue();
    private final FileDownloadFactory mFileDownloadFactory;
    private final DeduplicatedFileDownload.Deduplicator mDeduplicator;
    private final DeduplicatedFileDownload.Deduplicator mPrioritizedDeduplicator;

    public Fetch(File filesDir, File tempDir, IAppdataNetworking networking) {
        mTempDir = tempDir;
        mDownloadQueue = networking;
        // The registry persists in the "fetch-registry" file under filesDir and resolves its paths
        // through a RelativePathFactory rooted at filesDir.
        mRegistry = new ManifestRegistry(new AtomicFileDataStore(new File(filesDir, "fetch-registry")),
            new RelativePathFactory(filesDir.getAbsolutePath()));
        // The manifest downloads and the normal Deduplicator both use this factory, which queues
        // on networking directly.
        mFileDownloadFactory = new FileDownloadFactory(networking, mCallbackQueue);
        mDeduplicator = new DeduplicatedFileDownload.Deduplicator(mFileDownloadFactory, mRegistry, tempDir,
            mFileSystemExecutor, mCallbackQueue);
        // This Deduplicator has its own factory over PrioritizingQueue and its own temp subfolder.
        // A Deduplicator names its partial files "shared-<hash>" inside its temp folder, so two
        // Deduplicators sharing one folder could write the same file.
        mPrioritizedDeduplicator = new DeduplicatedFileDownload.Deduplicator(
            new FileDownloadFactory(new PrioritizingQueue(networking), mCallbackQueue), mRegistry,
            new File(tempDir, "prioritized"), mFileSystemExecutor, mCallbackQueue);
    }

    /**
     * Uses the manifest stored at manifestPath, or downloads it from manifestUrl and stores it
     * there, then fetches its files into contentDir.
     */
    public Download startDownloadingManifest(String manifestUrl, String manifestPath, String contentDir,
                                             Download.DownloadDelegate delegate) {
        // The temp name is hashed from manifestPath, so each stored manifest path gets its own
        // temp file. resumeDownloads is false, so a manifest download always starts from the
        // beginning.
        String downloadPath = new File(mTempDir, Helpers.sha256Hash(manifestPath) + ".manifest").getAbsolutePath();
        ManifestProvider provider = new ManifestDownload(mFileDownloadFactory.getFileDownload(manifestUrl, downloadPath, false),
            manifestUrl, manifestPath, mFileSystemExecutor, mCallbackQueue);
        Download download = new Download(provider, manifestPath, contentDir, delegate, mRegistry, mDeduplicator,
            mTempDir, mFileSystemExecutor, mCallbackQueue);
        // start only posts work to the callback queue, so the caller gets the Download back before
        // anything runs. A cancel call that follows is posted after the start task.
        download.start();
        return download;
    }

    /**
     * Fetches the files of a manifest held in memory into contentDir. A prioritized download's
     * requests go to the front of the download queue.
     */
    public Download startDownloadingManifest(final Manifest manifest, String contentDir,
                                             Download.DownloadDelegate delegate, boolean prioritized) {
        // The provider completes synchronously with success set to true, and there is nothing for
        // cancel to stop.
        ManifestProvider provider = new ManifestProvider() {
            @Override
            public void start(Completion completion) {
                completion.onComplete(manifest, true);
            }

            @Override
            public void cancel() {
            }
        };
        // A null manifestPath makes Download register the manifest as ephemeral when it succeeds.
        Download download = new Download(provider, null, contentDir, delegate, mRegistry,
            prioritized ? mPrioritizedDeduplicator : mDeduplicator, mTempDir, mFileSystemExecutor, mCallbackQueue);
        download.start();
        return download;
    }

    /**
     * Queues every download at the front of the wrapped queue.
     */
    private static class PrioritizingQueue implements IUrlDownloadQueue {
        private final IUrlDownloadQueue mQueue;

        PrioritizingQueue(IUrlDownloadQueue queue) {
            mQueue = queue;
        }

        @Override
        public OkHttpClient getHttpClient() {
            return mQueue.getHttpClient();
        }

        @Override
        public UrlDownloadFactory getUrlDownloadFactory() {
            return mQueue.getUrlDownloadFactory();
        }

        @Override
        public void queueDownload(URLDownload download) {
            // Both queueDownload overloads force the prioritize flag to true, whatever the caller
            // passed; every other method passes straight through.
            mQueue.queueDownload(download, true);
        }

        @Override
        public void queueDownload(URLDownload download, boolean prioritize) {
            mQueue.queueDownload(download, true);
        }

        @Override
        public void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download) {
            mQueue.prioritizeDownloadWithCancellationOfPreviousInstances(download);
        }

        @Override
        public void cancelAllDownloads() {
            mQueue.cancelAllDownloads();
        }
    }
}
