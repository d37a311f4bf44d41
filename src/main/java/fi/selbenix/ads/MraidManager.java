/*
 * Keeps a local copy of the MRAID script up to date by downloading it from a server. The
 * constructor and refresh both run checkLocalMraidAndStartDownload. On the executor it prunes old
 * files and reads the cached file's modification time, then on the main thread it queues the
 * single reusable download, adding an If-Modified-Since header when a copy exists. The download's
 * listener turns a 200 or 206 response into a UTF-8 string and passes it to mraidDownloaded, which
 * writes it to disk on the executor.
 */
package fi.selbenix.ads;

import android.os.AsyncTask;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

class MraidManager {

    /**
     * Formats the cached file's time as an HTTP date with English day and month names; the
     * constructor sets the zone to UTC. Only onPostExecute uses it.
     */
    private final SimpleDateFormat mHttpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    private final Executor mExecutor;
    private final IUrlDownloadQueue mDownloadQueue;
    private final URLDownload mMraidDownload;
    private final MraidFiles mMraidFiles;

    public MraidManager(@NonNull String baseUrl,
                        @NonNull String mraidIdentifier,
                        @NonNull File targetDirectory,
                        @NonNull Executor executor,
                        @NonNull IUrlDownloadQueue downloadQueue,
                        @NonNull MraidFiles mraidFiles) {

        mExecutor = executor;
        mDownloadQueue = downloadQueue;

        // No separator is added, so baseUrl must end with a slash; identifier "abc" yields baseUrl
        // followed by "android/mraid/abc.mraid.js".
        String mraidDownloadUrlString = baseUrl + "android/mraid/" + mraidIdentifier + ".mraid.js";
        mMraidDownload = configureMraidDownload(mraidDownloadUrlString);

        // The background step reads mMraidFiles, so it is assigned before
        // checkLocalMraidAndStartDownload runs below; the listener built above only uses it once a
        // download completes.
        mMraidFiles = mraidFiles;

        mHttpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        checkLocalMraidAndStartDownload();
    }

    public void refresh() {
        checkLocalMraidAndStartDownload();
    }

    @Nullable
    private URLDownload configureMraidDownload(@NonNull String urlString) {
        URL url = URLDownload.getUrlFromString(urlString);

        // Returning null leaves mMraidDownload null, so later runs skip queueing, though old files
        // are still pruned.
        if (url == null) {
            Log.error("Invalid URL.");

            return null;
        }

        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        download.setCanTryResume(false);

        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(final URLDownload download, final boolean success, final Exception error) {
                if (!success) {
                    // TODO: What should we do here? Should we try to fall back to an MRAID from the assets folder,
                    // for example?
                    return;
                }

                // A 304 reply to the If-Modified-Since header, like any status other than 200 or
                // 206, ends here and leaves the cached file as it is.
                int statusCode = download.getHttpStatusCode();

                // 200 = OK, 206 = Partial content.
                if (statusCode != 200 && statusCode != 206) {
                    // TODO: Same as above.
                    return;
                }

                String responseString = download.getResponseAsUTF8String();

                mraidDownloaded(responseString);
            }
        });

        return download;
    }

    private void checkLocalMraidAndStartDownload() {
        new AsyncTask<Void, Void, Date>() {
            @Override
            protected Date doInBackground(final Void... params) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // We'll take this opportunity to remove any old MRAID files.
                mMraidFiles.removeOldMraidFiles();

                File mraidFile = mMraidFiles.getMraidFile();

                if (!mraidFile.exists()) {
                    Log.warn("MRAID file not found from " + mraidFile.getPath());

                    return null;
                }

                // The modification time becomes the If-Modified-Since value; a null result means
                // there is no cached copy, so the request goes out without the header.
                return new Date(mraidFile.lastModified());
            }

            @Override
            protected void onPostExecute(final Date mraidLastModified) {
                Log.debug("Starting MRAID download...");

                if (mMraidDownload == null) {
                    return;
                }

                // If we have a cached MRAID, then let's set the If-Modified-Since HTTP header.
                if (mraidLastModified != null) {
                    String ifModifiedSince = mHttpDateFormat.format(mraidLastModified);

                    mMraidDownload.setRequestHeader("If-Modified-Since", ifModifiedSince);
                }

                mDownloadQueue.queueDownload(mMraidDownload);
            }
        }.executeOnExecutor(mExecutor);
    }

    private void mraidDownloaded(final String mraid) {
        Log.debug("");

        // A null or empty body is rejected so it never overwrites the cached script.
        if ((mraid == null) || (mraid.length() == 0)) {
            Log.error("Invalid MRAID value.");

            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                mMraidFiles.saveMraid(mraid);

                return null;
            }
        }.executeOnExecutor(mExecutor);
    }
}
