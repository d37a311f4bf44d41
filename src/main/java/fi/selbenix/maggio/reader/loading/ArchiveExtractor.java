/*
 * Extracts an archive from a source file that may still be growing, by building a
 * PipelineProcessor that reads the file through a shared FileStatus and writes into an extraction
 * directory. Each extracted relative path, and a finished flag, are saved to a JSON state file in
 * that directory after every file. A later run can then skip files already on disk with matching
 * sizes, or report success without extracting at all. Listener callbacks are posted through a
 * Handler and suppressed once cancel has set mCancelled. The caller sets the listener and, if
 * known, the source size before startExtracting, and calls noteBytesAreReadableFromSourceFile as
 * more of the source arrives.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.support.v4.util.AtomicFile;

import fi.selbenix.maggio.reader.loading.pipeline.FileStatus;
import fi.selbenix.maggio.reader.loading.pipeline.PipelineProcessor;
import fi.selbenix.maggio.reader.util.IOUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Extractor;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveExtractor {

    static private String KEY_EXTRACTED_PATHS = "extracted_paths";
    static private String KEY_FINISHED = "finished";

    private PipelineProcessor mArchiveProcessor;
    /**
     * Shared with the pipeline as its source file status; its monitor is what
     * noteBytesAreReadableFromSourceFile notifies.
     */
    private final FileStatus mInputFileStatus = new FileStatus();
    private File mExtractionDirectory;
    /**
     * Volatile because pipeline threads read it while cancel sets it from the caller's thread.
     */
    private volatile boolean mCancelled;
    private boolean mFinished;
    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void cancel() {
        Log.debug("canceling archive extraction");

        mCancelled = true;
        if (mArchiveProcessor != null) {
            mArchiveProcessor.shutdown(true);
        }
    }

    /**
     * The size may be set again only with the same value. For example, setting 1000 and then 1000
     * passes, but 1000 followed by 2000 throws.
     */
    public void setSourceFileSize(long sourceFileSize) {
        if (sourceFileSize <= 0) {
            throw new IllegalArgumentException("File size must be positive");
        }
        if (mInputFileStatus.totalFileSize > 0 && mInputFileStatus.totalFileSize != sourceFileSize) {
            throw new IllegalStateException("Source file size cannot be changed after being set");
        }
        mInputFileStatus.totalFileSize = sourceFileSize;
    }

    /**
     * Wakes every thread waiting on mInputFileStatus's monitor so a reader blocked for more source
     * data can check the file again.
     */
    public void noteBytesAreReadableFromSourceFile() {
        synchronized (mInputFileStatus) {
            mInputFileStatus.notifyAll();
        }
    }

    public void startExtracting(File sourceFile, File extractionDirectory, DataProcessor dataProcessor) {
        Log.debug(String.format(Locale.US, "startExtractingFile: sourceFile: %s, extractionDirectory: %s, bytes on disk: %d, download size: %d",
                sourceFile, extractionDirectory, sourceFile.length(), mInputFileStatus.totalFileSize));

        mExtractionDirectory = extractionDirectory;

        // Previously saved paths are replayed to the listener before any new extraction, so the
        // listener sees every file, including ones from an earlier run.
        loadExtractionState();

        for (String extractedPath : mExtractedFiles) {
            notifyListenerExtractedFile(extractedPath);
        }

        if (mFinished) {
            Log.debug("extraction fully completed from previous extraction");
            notifyListenerSucceeded();
            return;
        }

        try {
            // The pipeline gets 60000 ms as the longest wait for new source data.
            mArchiveProcessor = new PipelineProcessor.PipelineBuilder()
                .withDataProcessor(dataProcessor)
                .withOutputDirectory(extractionDirectory)
                .withSourceFile(sourceFile)
                .withSourceFileStatus(mInputFileStatus)
                .withSourceFileExpectedLength(mInputFileStatus.totalFileSize)
                .withSourceFileMaxDataWaitMillis(60 * 1000L)
                .withExtractListener(mExtractorListener)
                .withPipeListener(mStageListener)
                .execute();
        } catch (Exception e) {
            Log.error("unexpected error while starting archive pipeline", e);
            failedWithError(new Exception(e));
        }
    }

    /**
     * mCancelled is checked both before posting and inside the runnable, because cancel can happen
     * between the two.
     */
    private void notifyListenerSucceeded() {
        if (mCancelled) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }

                Log.debug("Extraction complete");
                mListener.onExtractionSucceeded(ArchiveExtractor.this);
            }
        });
    }

    /**
     * The processor is shut down even after a cancel, but the listener is told only if not
     * cancelled. Clearing mExtractedFiles affects only memory; the state file on disk is not
     * rewritten here.
     */
    private void failedWithError(Exception e) {
        if (mArchiveProcessor != null) {
            mArchiveProcessor.shutdown(true);
        }

        if (mCancelled) {
            return;
        }

        //A failed archive is to be restarted entirely
        mExtractedFiles.clear();

        notifyListenerExtractionFailed(e);
    }

    private void notifyListenerExtractedFile(final String extractedFile) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                mListener.onExtractedFile(ArchiveExtractor.this, extractedFile);
            }
        });
    }

    private void notifyListenerExtractionFailed(final Exception e) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                mListener.onExtractionFailed(ArchiveExtractor.this, e);
            }
        });
    }

    /**
     * Must run off the main thread because it writes the state file; it records the finished flag
     * before telling the listener.
     */
    private void extractionSucceeded() {
        Assertions.assertNotMainThread();

        mFinished = true;
        saveExtractionState();

        notifyListenerSucceeded();
    }

    private String extractionStateFilePath() {
        return mExtractionDirectory + File.separator + "_ExtractionState.json";
    }

    /**
     * A missing file means a fresh start. A read or parse error is logged and leaves whatever was
     * read before the error, including any paths already added.
     */
    private void loadExtractionState() {
        JSONObject json = null;
        JSONArray paths = null;
        FileInputStream inputStream = null;
        String path = extractionStateFilePath();

        try {
            inputStream = new FileInputStream(path);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            json = new JSONObject(new String(buffer));

            Log.debug("loaded existing extraction state from path: " + path);

            mFinished = json.getBoolean(KEY_FINISHED);
            paths = json.getJSONArray(KEY_EXTRACTED_PATHS);

            for (int i=0; i < paths.length(); i++) {
                String filePath = paths.getString(i);
                mExtractedFiles.add(filePath);
            }

        } catch (FileNotFoundException e) {
            Log.debug("file not found: " + path);
            return;
        } catch (IOException e) {
            Log.error("Failed reading extraction state file", e);
            return;
        } catch (JSONException e) {
            Log.error("Failed parsing extraction state JSON", e);
            return;
        } finally {
            IOUtils.closeSilently(inputStream);
        }
    }

    /**
     * AtomicFile writes to a side file and replaces the state file only in finishWrite, so a
     * failed write leaves the previous state intact.
     */
    private void saveExtractionState() {
        Assertions.assertNotMainThread();

        String jsonString;

        try {
            JSONObject json = new JSONObject();
            json.put(KEY_FINISHED, mFinished);

            JSONArray paths = new JSONArray();
            for (String path : mExtractedFiles) {
                paths.put(path);
            }
            json.put(KEY_EXTRACTED_PATHS, paths);

            jsonString = json.toString();
        } catch (JSONException e) {
            Log.error("Failed creating extraction state JSON", e);
            return;
        }

        String path = extractionStateFilePath();
        AtomicFile atomicFile = new AtomicFile(new File(path));
        FileOutputStream os = null;

        try {
            os = atomicFile.startWrite();
            os.write(jsonString.getBytes());
            atomicFile.finishWrite(os);
        } catch (IOException e) {
            Log.error("Failed saving extraction state to disk", e);
            IOUtils.failSilently(atomicFile, os);
        }
    }

    private ArrayList<String> mExtractedFiles = new ArrayList<>();

    public interface Listener {
        void onExtractionSucceeded(ArchiveExtractor extractor);
        void onExtractionFailed(ArchiveExtractor extractor, Exception e);
        void onExtractedFile(ArchiveExtractor extractor, String relativeFilePath);
    }

    /**
     * shouldExtractFile skips a file only when it was recorded as extracted and exists on disk
     * with the archive's size. For example, a recorded 500-byte entry that is 400 bytes on disk is
     * extracted again.
     */
    private Extractor.Listener mExtractorListener = new Extractor.Listener() {
        @Override
        public boolean shouldExtractFile(String relativeFilePath, long fileSize) {
            if (mExtractedFiles.contains(relativeFilePath)) {
                File file = new File(mExtractionDirectory, relativeFilePath);
                if (!file.exists()) {
                    Log.error("File '" + relativeFilePath + "' is in mExtractedFiles " +
                            "but can't be found on disk.");
                    return true;
                }
                if (file.length() != fileSize) {
                    Log.warn("File '" + relativeFilePath + "' is on disk but sizes don't match: " +
                            "on disk :" + file.length() + ", in archive " + fileSize + ".");
                    return true;
                }
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void onExtractedFile(String relativeFilePath) {
            Log.debug("onExtractedFile: " + relativeFilePath);
            mExtractedFiles.add(relativeFilePath);
            saveExtractionState();
            notifyListenerExtractedFile(relativeFilePath);
        }

        @Override
        public void onComplete(Extractor extractor, boolean success) {
            Log.debug("extraction completed, success: " + success);

            if (mCancelled) {
                return;
            }

            if (success) {
                extractionSucceeded();
            }
            else {
                Log.error("Extraction failed");
                failedWithError(null);
            }
        }
    };

    /**
     * Only pipe errors are handled; the stage's exception is wrapped and routed through
     * failedWithError like any other failure.
     */
    private PipelineProcessor.AbstractPipe.OnPipeCallbacks mStageListener = new PipelineProcessor.AbstractPipe.OnPipeCallbacksSupport() {

        @Override
        public void onPipeError(PipelineProcessor.AbstractPipe pipe, PipelineProcessor.AbstractPipe.Result result) {
            Log.error(String.format("archive pipeline stage has failed, stage: %s, result: %s", pipe, result.exception));
            failedWithError(new Exception(result.exception));
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this extractor, so
     * every listener callback runs on that thread.
     */
    private Handler mCallbackHandler = new Handler();

}
