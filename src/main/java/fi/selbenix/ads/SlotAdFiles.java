/*
 * Keeps the ad selector script, its etag and the selector state in three files, doing every disk
 * write and read on the background executor. Saves are fire-and-forget, while loads read on the
 * background executor and then hand the results to their callback on the main executor. The
 * ordering of saves and loads relative to each other depends entirely on the background executor
 * passed in.
 */
package fi.selbenix.ads;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.concurrent.Executor;

class SlotAdFiles {
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final File mAdSelectorFile;
    private final File mEtagFile;
    private final File mStateFile;

    SlotAdFiles(Executor mainExecutor, Executor backgroundExecutor,
                File adSelectorFile, File etagFile, File stateFile) {
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mAdSelectorFile = adSelectorFile;
        mEtagFile = etagFile;
        mStateFile = stateFile;
    }

    /**
     * The etag file is written only when an etag is given, so a null etag leaves any etag stored
     * earlier in place next to the new script.
     */
    void saveAdSelector(String js, String etag) {
        Log.debug("Saving ad selector.");
        saveString(mAdSelectorFile, js);
        if (etag != null) {
            saveString(mEtagFile, etag);
        }
    }

    interface AdSelectorLoadCompletion {
        void onComplete(String js, String etag);
    }
    /**
     * Both files are read in one background task, so the callback receives a script and an etag
     * read together; either can be null if its file could not be loaded.
     */
    void loadAdSelector(final AdSelectorLoadCompletion callback) {
        Log.debug("Loading ad selector.");
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String js = Helpers.loadStringFromDisk(mAdSelectorFile);
                final String etag = Helpers.loadStringFromDisk(mEtagFile);

                // The results are posted back so that the callback always runs on the main
                // executor, never on the background thread that did the reading.
                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(js, etag);
                    }
                });
            }
        });
    }

    void saveState(String json) {
        Log.debug("Saving state.");
        saveString(mStateFile, json);
    }

    interface StringLoadCompletion {
        void onComplete(String json);
    }
    void loadState(final StringLoadCompletion callback) {
        Log.debug("Loading state.");
        loadString(mStateFile, callback);
    }

    /**
     * Returns before the write happens, so a caller cannot tell when or whether the data reached
     * disk.
     */
    private void saveString(final File file, final String data) {
        Runnable op = new Runnable() {
            @Override
            public void run() {
                Helpers.saveStringToDisk(file, data);
            }
        };
        mBackgroundExecutor.execute(op);
    }

    /**
     * Same two-hop pattern as loadAdSelector, but for one file and a single string result.
     */
    private void loadString(final File file, final StringLoadCompletion callback) {
        Runnable op = new Runnable() {
            @Override
            public void run() {
                final String str = Helpers.loadStringFromDisk(file);

                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(str);
                    }
                });
            }
        };
        mBackgroundExecutor.execute(op);
    }
}
