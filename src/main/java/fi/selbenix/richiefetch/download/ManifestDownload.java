/*
 * Supplies a parsed manifest to a completion callback. start first reads a previously persisted
 * manifest from the destination path on the file-system executor. If none is found, it starts the
 * manifest file download on the callback queue, with itself as listener. A downloaded payload is
 * read, its temporary file deleted, and it is parsed against a base URL derived from the manifest
 * URL, then persisted. Success or failure is posted to the completion through the callback queue.
 * The volatile cancel flag is checked at each hop between threads.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestParser;
import fi.selbenix.richiefetch.manifest.ManifestPersistence;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.interfaces.RunnableQueue;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executor;

public class ManifestDownload implements FileDownloadListener, ManifestProvider {
    private final IFileDownload mManifestFileDownload;
    private final String mManifestUrl;
    private final String mDestinationPath;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private Completion mCompletion;
    /**
     * Volatile because cancel may write it on one thread while executor and callback-queue tasks
     * read it on others.
     */
    private volatile boolean mCanceled = false;

    public ManifestDownload(final IFileDownload manifestFileDownload,
                            final String manifestUrl,
                            final String destinationPath,
                            final Executor fileSystemExecutor,
                            final RunnableQueue callbackQueue) {
        mManifestFileDownload = manifestFileDownload;
        mManifestUrl          = manifestUrl;
        mDestinationPath      = destinationPath;
        mFileSystemExecutor   = fileSystemExecutor;
        mCallbackQueue        = callbackQueue;
    }

    @Override
    public void start(final Completion completion) {
        // Starting after cancel does nothing, and the completion is never called.
        if (mCanceled) {
            return;
        }

        mCompletion = completion;

        // The existing-manifest check then queues its own work on the same executor again.
        mFileSystemExecutor.execute(this::checkForExistingDownloadedManifest);
    }

    @Override
    public void cancel() {
        mCanceled = true;
        mManifestFileDownload.cancel();
    }

    /**
     * Both empty handlers exist because this provider reports only a final result, never start or
     * progress.
     */
    @Override
    public void onStart(final IFileDownload download) {

    }

    @Override
    public void onDownloadProgress(final IFileDownload download, final long totalBytesReceived, final long totalBytesExpected) {

    }

    @Override
    public void onSucceedDownloadToPath(final IFileDownload download, final String outputPath, final int httpCode) {
        // File reading, deletion and parsing stay off the callback queue. The outcome reaches the
        // completion through onSuccess or onFail, which post to that queue.
        mFileSystemExecutor.execute(() -> {
            File tmpFile = new File(outputPath);
            String payload = Helpers.loadStringFromDisk(tmpFile);

            // An empty or unreadable payload fails before the delete, so the temporary file is
            // left on disk.
            if (payload == null || payload.isEmpty()) {
                onFail();
                return;
            }

            boolean deleted = tmpFile.delete();

            if (!deleted) {
                Log.error("Failed deleting temporal file at path: " + outputPath);
            }

            try {
                URI uri = new URI(mManifestUrl);
                String lastComponent = uri.getPath().endsWith("/") ? ".." : ".";
                String baseUrl = uri.resolve(lastComponent).toString();

                Manifest manifest = ManifestParser.parseManifest(payload, baseUrl);
                if (manifest == null) {
                    Log.error("Unable to parse manifest");
                    onFail();
                    return;
                }

                // Only a payload that parsed is written, and it goes to the same destination path
                // that checkForExistingDownloadedManifest reads on a later start.
                boolean writeSuccessfull = ManifestPersistence.writeManifestData(payload, baseUrl, mDestinationPath);
                if (!writeSuccessfull) {
                    onFail();
                } else {
                    onSuccess(manifest);
                }
            } catch (Exception e) {
                e.printStackTrace();
                onFail();
            }
        });
    }

    @Override
    public void onFailedDownload(final IFileDownload download, final int httpCode, final Exception exception) {
        // Unlike onFail, this calls the completion directly on the thread delivering the callback
        // instead of posting it.
        if (mCompletion != null) {
            mCompletion.onComplete(null, false);
        }
    }

    private void checkForExistingDownloadedManifest() {
        mFileSystemExecutor.execute(() -> {
            Manifest manifest = ManifestPersistence.parseManifestFromPath(mDestinationPath);

            // Checked after the disk read, so a cancel during that read suppresses both the
            // download and the success report.
            if (mCanceled) {
                return;
            }

            if (manifest == null) {
                // no manifest existing, begin download
                mCallbackQueue.post(() -> {
                    // Cancel is checked again because it may happen between posting this task and
                    // running it.
                    if (!mCanceled) {
                        mManifestFileDownload.start(this);
                    }
                });
            } else {
                // A persisted manifest completes the request without any network access.
                onSuccess(manifest);
            }
        });
    }

    private void onFail() {
        // A null completion means start never ran, so there is no one to notify.
        if (mCompletion == null) {
            return;
        }

        mCallbackQueue.post(() -> mCompletion.onComplete(null, false));
    }

    private void onSuccess(final Manifest manifest) {
        if (mCompletion == null) {
            return;
        }

        mCallbackQueue.post(() -> mCompletion.onComplete(manifest, true));
    }
}
