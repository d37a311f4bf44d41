/*
 * Each DeduplicatedFileDownload is a small handle that registers with its Deduplicator on start
 * and unregisters on cancel. The Deduplicator does the actual work. First, on the file-system
 * executor, it checks the registry's known paths for the hash id and copies a matching file. If
 * none fits, it posts join to the callback queue, which attaches the handle to a
 * MultilistenerDownload keyed by hash id and creates and starts that download when needed. The
 * shared download leaves the map when it succeeds, fails or loses its last listener, so a later
 * request for that hash id starts over.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.HashIdPathProvider;
import fi.selbenix.richiefetch.manifest.ManifestFile;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.interfaces.RunnableQueue;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Gets one manifest file to a path. A local copy with the same hash id is copied; otherwise the
 * file joins the one network download that all requests for its hash id share.
 */
public class DeduplicatedFileDownload implements IFileDownload {
    /**
     * Set in start and read by the Deduplicator when it delivers a local copy directly.
     */
    FileDownloadListener mListener;
    private boolean mCancelled = false;
    private final ManifestFile mFile;
    private final String mDestinationPath;
    private final Deduplicator mDeduplicator;

    DeduplicatedFileDownload(ManifestFile file, String destinationPath, Deduplicator deduplicator) {
        mFile = file;
        mDestinationPath = destinationPath;
        mDeduplicator = deduplicator;
    }

    @Override
    public void start(FileDownloadListener listener) {
        mListener = listener;
        mDeduplicator.add(this);
    }

    @Override
    public void cancel() {
        // The flag is set at once, but the removal is only posted, so a copy result or join that
        // is already queued sees the flag and does nothing.
        mCancelled = true;
        mDeduplicator.remove(this);
    }

    boolean isCancelled() {
        return mCancelled;
    }

    String destinationPath() {
        return mDestinationPath;
    }

    /**
     * Keeps one MultilistenerDownload per hash id, shared by every Download that uses this
     * Deduplicator, with its partial file in tempDir: no other Deduplicator may share tempDir. Its
     * methods run on the callback queue.
     */
    public static class Deduplicator implements MultilistenerDownload.RichieFetchMultilistenerDownloadListener {
        private final HashMap<String, MultilistenerDownload> mDownloads = new HashMap<>();
        private final IFileDownloadFactory mFileDownloadFactory;
        private final HashIdPathProvider mPathProvider;
        private final File mTempDir;
        private final Executor mFileSystemExecutor;
        private final RunnableQueue mCallbackQueue;

        public Deduplicator(IFileDownloadFactory fileDownloadFactory, HashIdPathProvider pathProvider, File tempDir,
                            Executor fileSystemExecutor, RunnableQueue callbackQueue) {
            mFileDownloadFactory = fileDownloadFactory;
            mPathProvider = pathProvider;
            mTempDir = tempDir;
            mFileSystemExecutor = fileSystemExecutor;
            mCallbackQueue = callbackQueue;
        }

        /**
         * Only builds the handle; no work happens until start.
         */
        IFileDownload downloadForFile(ManifestFile file, String destinationPath) {
            return new DeduplicatedFileDownload(file, destinationPath, this);
        }

        private void add(DeduplicatedFileDownload fileDownload) {
            final ManifestFile file = fileDownload.mFile;
            mFileSystemExecutor.execute(() -> {
                // A candidate counts only if it is a regular file, its length matches the manifest
                // size (any length is accepted when the size is -1), and the copy succeeds. The
                // first candidate that passes wins. Example: with size 2048, a 2048-byte file is
                // copied and a 2000-byte file is skipped in favour of the next path.
                for (String path : mPathProvider.potentialPathsForHashId(file.getHashId())) {
                    File existing = new File(path);
                    if (existing.isFile() && (file.getSize() == -1 || existing.length() == file.getSize())
                        && Helpers.copyFile(existing, new File(fileDownload.mDestinationPath))) {
                        mCallbackQueue.post(() -> {
                            if (!fileDownload.isCancelled()) {
                                // No HTTP request was made, so -1 goes in the status slot.
                                fileDownload.mListener.onSucceedDownloadToPath(fileDownload, fileDownload.mDestinationPath, -1);
                            }
                        });
                        return;
                    }
                }
                // No local file fitted, so the handle moves to the network path on the callback
                // queue.
                mCallbackQueue.post(() -> join(fileDownload));
            });
        }

        private void join(DeduplicatedFileDownload fileDownload) {
            // A handle cancelled during the local search never joins, so it cannot keep a shared
            // download alive after its remove call found nothing to remove.
            if (fileDownload.isCancelled()) {
                return;
            }
            final String hashId = fileDownload.mFile.getHashId();
            MultilistenerDownload download = mDownloads.get(hashId);
            if (download == null) {
                download = new MultilistenerDownload(mFileSystemExecutor, mCallbackQueue);
                download.hashId = hashId;
                download.setListener(this);
                // The partial file is named from the SHA-256 of the hash id, and resume is
                // enabled, so any later download of this hash id in this folder can continue a
                // partial file left under that name.
                String sharedPath = new File(mTempDir, "shared-" + Helpers.sha256Hash(hashId)).getAbsolutePath();
                // The URL comes from whichever request arrives first; later requests for the same
                // hash id share that download whatever their own URL is.
                download.download = mFileDownloadFactory.getFileDownload(fileDownload.mFile.getUrl(), sharedPath, true);
                mDownloads.put(hashId, download);
            }
            download.addListenerDownload(fileDownload);
            // This stops the shared download from being started again when a second listener joins
            // before the first download ends.
            if (!download.isStarted) {
                download.isStarted = true;
                download.download.start(download);
            }
        }

        private void remove(DeduplicatedFileDownload fileDownload) {
            mCallbackQueue.post(() -> {
                MultilistenerDownload download = mDownloads.get(fileDownload.mFile.getHashId());
                if (download == null) {
                    return;
                }
                download.removeListenerDownload(fileDownload);
                // When the last listener leaves, the entry is removed before the cancel. A later
                // join for this hash id then creates a new download instead of attaching to a
                // cancelled one.
                if (download.numListeners() == 0) {
                    mDownloads.remove(download.hashId);
                    download.download.cancel();
                }
            });
        }

        @Override
        public void onSucceedDownloadToPath(MultilistenerDownload download, String outputPath) {
            // Once the entry is dropped, the next request for this hash id runs the local-copy
            // check again, which can now find the finished file.
            mDownloads.remove(download.hashId);
        }

        @Override
        public void onFailedDownload(MultilistenerDownload download, Exception exception) {
            mDownloads.remove(download.hashId);
        }
    }
}
