/*
 * Checks that when one of two DeduplicatedFileDownloads for the same manifest file is cancelled,
 * MultilistenerDownload still delivers the shared downloaded file to the other. Both downloads
 * share one listener, the shared download's success is driven by calling onSucceedDownloadToPath
 * directly, and the main looper is idled so queued work runs before the checks.
 */
package fi.selbenix.richiefetch.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fi.selbenix.richiefetch.manifest.ManifestFile;
import fi.selbenix.richiekit.async.RunnableHandlerQueue;
import fi.selbenix.richiekit.interfaces.RunnableQueue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultilistenerDownloadTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aCancelledListenerDoesNotKeepTheFileFromTheOthers() throws Exception {
        RunnableQueue queue = new RunnableHandlerQueue().newMainThreadQueue();
        // Runnable::run runs submitted work on the calling thread, while work on the main-thread
        // queue runs only when the looper is idled.
        DeduplicatedFileDownload.Deduplicator deduplicator = new DeduplicatedFileDownload.Deduplicator(null, null, null, Runnable::run, queue);
        ManifestFile file = new ManifestFile("http://127.0.0.1/a", "a", "h", 1, 0);
        List<String> succeeded = new ArrayList<>();
        FileDownloadListener listener = new FileDownloadListener() {
            public void onStart(IFileDownload download) { }
            public void onDownloadProgress(IFileDownload download, long received, long expected) { }
            public void onSucceedDownloadToPath(IFileDownload download, String path, int httpCode) { succeeded.add(path); }
            public void onFailedDownload(IFileDownload download, int httpCode, Exception exception) { }
        };
        DeduplicatedFileDownload cancelled = new DeduplicatedFileDownload(file, temp.getRoot() + "/1", deduplicator);
        DeduplicatedFileDownload waiting = new DeduplicatedFileDownload(file, temp.getRoot() + "/2", deduplicator);
        // The listener field is set directly, so both downloads report into the same succeeded
        // list.
        cancelled.mListener = listener;
        waiting.mListener = listener;
        MultilistenerDownload shared = new MultilistenerDownload(Runnable::run, queue);
        shared.addListenerDownload(cancelled);
        shared.addListenerDownload(waiting);
        // Cancelled after joining the shared download but before it finishes.
        cancelled.cancel();
        File downloaded = temp.newFile("shared");
        Files.write(downloaded.toPath(), "x".getBytes(StandardCharsets.UTF_8));

        // Plays the underlying download finishing with HTTP 200 and the written file as its
        // result.
        shared.onSucceedDownloadToPath(null, downloaded.getPath(), 200);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one success, for the download that was not cancelled, and the shared file no
        // longer exists at its old path.
        assertEquals(1, succeeded.size());
        assertEquals(waiting.destinationPath(), succeeded.get(0));
        assertFalse(downloaded.exists());
    }
}
