/*
 * Loads one issue end to end: it downloads the issue's metadata and a tar archive, extracts the
 * archive while bytes are still arriving, feeds each extracted file to an IssueProcessor (which
 * also fetches ads), and reports progress and outcome through a Listener. Completion is tracked by
 * flags for metadata, archive, ads, extraction and processing, and the check methods are re-run
 * after each piece finishes, so whichever piece finishes last fires the readiness,
 * download-complete and success notifications. Helper callbacks mostly assert the main thread;
 * metadata work hops through the background and file-system executors and back through the
 * main-thread handler. The state moves from INITIALIZED to DOWNLOADING, PROCESSING and PROCESSED,
 * and clearState returns it to INITIALIZED after success, failure or cancel.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.IOUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable load state is changed on the main thread, while runnables on the worker executors
 * re-check mCancelled before each step, so a cancel that lands between hops stops the chain.
 */
public class IssueLoadContext
{
    /**
     * mListener is dereferenced without a null check in cancel, the progress methods and most
     * callbacks, so setListener must be called before any start method or cancel.
     */
    public interface Listener
    {
        /**
         * isMetadataDataProcessor is true when the metadata download asks and false when
         * extraction asks; for the archive a null return makes startExtraction throw, for metadata
         * null means no processing.
         */
        DataProcessor issueLoadContextDataProcessor(IssueLoadContext context, boolean isMetadataDataProcessor);

        void issueLoadContextDownloadComplete(IssueLoadContext context);

        void issueLoadContextFinishedExtracting(IssueLoadContext context);

        /**
         * Sent when processing finishes; issueLoadContextLoadSucceeded follows only once the other
         * flags also hold.
         */
        void issueLoadContextFinishedProcessing(IssueLoadContext context, Issue issue, byte[] sourceBytes, boolean verified);

        void issueLoadContextIssueReadyToBeOpened(IssueLoadContext context, Issue issue);

        void issueLoadContextLoadCancelled(IssueLoadContext context);

        void issueLoadContextLoadFailed(IssueLoadContext context, Exception error);

        void issueLoadContextLoadSucceeded(IssueLoadContext context);

        void issueLoadContextMetadataDownloaded(IssueLoadContext context);

        /**
         * Both values are -1 while only a kilobyte count should be shown; otherwise they are
         * offsets from the baseline computed in notifyDownloadProgressed.
         */
        void issueLoadContextProgressedDownload(IssueLoadContext context, long currentBytes, long expectedBytes);

        void issueLoadContextProgressedProcessing(IssueLoadContext context, float percentProgress);

        void issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext context, long archiveSize);

        void issueLoadContextReceivedResponse(IssueLoadContext context, boolean resumed, long bytesDownloadedBeforeResume);

        void issueLoadContextStartedDownload(IssueLoadContext context);
    }

    private Listener mListener;
    private RuleEngine mRuleEngine;
    private AdManager mAdManager;

    private String mIssueID;
    private URL mArchiveURL;
    /**
     * -1 or 0 means unknown; it is filled in later from the download's required content length or
     * from the expected total reported with received bytes.
     */
    private long mArchiveDownloadSize;
    private int mArchiveVersion;
    /**
     * When true, startExtraction obtains a DataProcessor from the listener and passes it to the
     * extractor.
     */
    private boolean mArchiveDataNeedsProcessing;
    private URL mMetadataURL;
    private long mMetadataDownloadSize;
    private int mMetadataVersion;
    private boolean mMetadataNeedsProcessing;

    private File mMetadataXMLPath;
    private File mPartialIssueJSONPath;
    private File mDownloadDestinationDirectory;
    private File mDownloadDestinationFile;
    private File mExtractionDirectory;
    private File mAdsContainerDir;

    private IUrlDownloadQueue mUrlDownloadQueue;
    private Executor mFileSystemExecutor;
    private Executor mInternalExecutor;
    private Executor mBackgroundExecutor;
    private Handler mMainThreadHandler;

    private IssueProcessor mIssueProcessor;
    private ArchiveExtractor mArchiveExtractor;
    private MetadataDownload mMetadataDownload;
    private IssueDownload mIssueDownload;

    /**
     * startOrContinueDownload sets DOWNLOADING, archive success or continueProcessing sets
     * PROCESSING, processor success sets PROCESSED, and clearState resets to INITIALIZED; the
     * public start methods assert INITIALIZED.
     */
    enum State {
        INVALID,
        INITIALIZED,
        DOWNLOADING,
        PROCESSING,
        PROCESSED
    }
    private State mState;

    /**
     * Completion flags read by checkStartingIssueProcessor, checkNotifyingIssueReadyToBeOpened,
     * checkNotifyingDownloadComplete and checkDidSucceed; the start methods reset them, clearState
     * does not.
     */
    private boolean mMetadataDownloaded;
    private boolean mAdsDownloaded;
    private boolean mArchiveDownloaded;
    private boolean mHasNotifiedOfIssueReadyToBeOpened;
    private boolean mIssueProcessed;
    private boolean mPackageExtracted;

    private long mArchiveBytesDownloaded;
    private long mTotalBytesDownloaded;
    private long mTotalBytesExpected;
    /**
     * -1 until the first real progress report, then fixed as the baseline subtracted from both
     * downloaded and expected byte counts.
     */
    private long mByteCountAtStartOfTellingRealProgress = -1;
    /**
     * Taken from the download's response callback and used when fixing the progress baseline.
     */
    private long mBytesDownloadedBeforeResume;
    private Issue mMetadataIssue;
    private Issue mProcessedIssue;
    private float mProcessingProgress;

    private boolean mCancelled;

    private DataProcessor mPackageDataProcessor;
    /**
     * SystemClock.elapsedRealtime of the first download response; zero until then and only
     * assigned once, so a later resume does not restart the 1500 ms window in
     * notifyDownloadProgressed.
     */
    private long mFirstDownloadResponseTime;
    private long mAdBytesDownloaded;
    private long mAdBytesExpected;

    private CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    public IssueLoadContext(
            RuleEngine ruleEngine,
            AdManager adManager,
            String issueID,

            URL archiveURL,
            long archiveDownloadSize,
            int archiveVersion,
            boolean archiveDataNeedsProcessing,
            URL metadataURL,
            long metadataDownloadSize,
            int metadataVersion,
            boolean metadataDataNeedsProcessing,

            File metadataXMLPath,
            File partialIssueJSONPath,
            File downloadDestinationDirectory,
            File extractionDirectory,
            File adsContainerDirectory,
            IUrlDownloadQueue urlDownloadQueue,
            Executor fileSystemExecutor,
            CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener)
    {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;

        mIssueID = issueID;

        mArchiveURL = archiveURL;
        mArchiveDownloadSize = archiveDownloadSize;
        mArchiveVersion = archiveVersion;
        mArchiveDataNeedsProcessing = archiveDataNeedsProcessing;

        mMetadataURL = metadataURL;
        mMetadataDownloadSize = metadataDownloadSize;
        mMetadataVersion = metadataVersion;
        mMetadataNeedsProcessing = metadataDataNeedsProcessing;

        mMetadataXMLPath = metadataXMLPath;
        mPartialIssueJSONPath = partialIssueJSONPath;
        mDownloadDestinationDirectory = downloadDestinationDirectory;
        mExtractionDirectory = extractionDirectory;
        mAdsContainerDir = adsContainerDirectory;
        mUrlDownloadQueue = urlDownloadQueue;
        mFileSystemExecutor = fileSystemExecutor;

        mState = State.INITIALIZED;

        // Each context gets its own single-thread executors, so its background tasks run one at a
        // time in order. An idle thread ends and a new one is started for the next task.
        mInternalExecutor = newIdleTimeoutSingleThreadExecutor();
        mBackgroundExecutor = newIdleTimeoutSingleThreadExecutor();
        // Target for results posted back from the worker executors and for the deferred
        // ready-to-open notification.
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        // Both directories must exist before any download or ad storage; if mkdirs fails the
        // constructor throws IllegalStateException instead of leaving a context that cannot write.
        if (!mAdsContainerDir.exists()) {
            if (!mAdsContainerDir.mkdirs()) {
                throw new IllegalStateException("unable to create ads container directory: " + mAdsContainerDir);
            }
        }

        if (!mDownloadDestinationDirectory.exists()) {
            if (!mDownloadDestinationDirectory.mkdirs()) {
                throw new IllegalStateException("unable to create download directory: " + mDownloadDestinationDirectory);
            }
        }

        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    private static Executor newIdleTimeoutSingleThreadExecutor() {
        // Core and maximum size are both one and the LinkedBlockingQueue is unbounded, so the pool
        // never grows past one thread and execute does not reject for lack of capacity.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Fresh load: resets every completion flag, including the ads flag, then starts metadata and
     * archive downloads from scratch.
     */
    public void startDownload(String userID, String token) {
        Assertions.assertTrue(mState == State.INITIALIZED);
        mMetadataDownloaded = false;
        mAdsDownloaded = false;
        mArchiveDownloaded = false;
        mCancelled = false;
        mPackageExtracted = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        startOrContinueDownload(false, userID, token);
    }

    /**
     * Resume: unlike startDownload it leaves mAdsDownloaded as it was, and passes resume=true so
     * an existing partial archive is processed before the network download continues.
     */
    public void continueDownload(String userID, String token) {
        Assertions.assertTrue(mState == State.INITIALIZED);
        mCancelled = false;
        mMetadataDownloaded = false;
        mArchiveDownloaded = false;
        mPackageExtracted = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        startOrContinueDownload(true, userID, token);
    }

    /**
     * For an archive that is already downloaded and extracted: marks metadata, download and
     * extraction as done and runs only the issue processor over the extraction directory.
     */
    public void continueProcessing() {
        Assertions.assertTrue(mState == State.INITIALIZED);
        mCancelled = false;
        mArchiveDownloaded = true;
        mPackageExtracted = true;
        mMetadataDownloaded = true;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        mRuleEngine.downloadBegan(mIssueID);
        mState = State.PROCESSING;
        startProcessing();
        // The processor is told all files are present before processing starts, since no extractor
        // will report files in this path; checkStartingIssueProcessor then begins processing
        // because mMetadataDownloaded is true.
        mIssueProcessor.allFilesAdded();
        checkStartingIssueProcessor();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean isDownloading() {
        return mState == State.DOWNLOADING;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public String getIssueID() {
        return mIssueID;
    }

    public File getExtractionDirectory() {
        return mExtractionDirectory;
    }

    public long getExpectedArchiveDownloadSize() {
        return mArchiveDownloadSize;
    }

    public long getAdBytesDownloaded() {
        return mAdBytesDownloaded;
    }

    /**
     * A no-op when nothing is running; after clearState the state is INITIALIZED, so a second
     * cancel returns early and the cancel callback fires at most once per run.
     */
    public void cancel() {
        if (mState == State.PROCESSED || mState == State.INITIALIZED) {
            return;
        }

        // Set before tearing down helpers so any runnable already queued on an executor or the
        // main handler sees it and returns without touching state.
        mCancelled = true;
        clearState();

        mListener.issueLoadContextLoadCancelled(this);
    }

    private void startMetadataDownload(String userID, String token) {
        mMetadataDownload = new MetadataDownload(mUrlDownloadQueue, mBackgroundExecutor);

        mMetadataDownload.setListener(new MetadataDownload.Listener() {
            @Override
            public void metadataDownloadDidStart(MetadataDownload metadataDownload) {

            }

            @Override
            public void metadataDownloadProgressed(MetadataDownload metadataDownload, long bytesDownloaded, long bytesExpected) {

            }

            @Override
            public void metadataDownloadDidSucceed(MetadataDownload metadataDownload, final byte[] downloadedBytes, final Issue issue) {
                // The downloaded issue must report the exact versions this context was created
                // with; for example given 3/5, an issue reporting 3/6 fails the load and nothing
                // is written.
                if (issue.getMetadataVersion() != mMetadataVersion || issue.getPackageVersion() != mArchiveVersion) {
                    Log.error("Metadata and/or archive versions don't match: given " + mMetadataVersion + "/" +
                            mArchiveVersion + ", got from issue " + issue.getMetadataVersion() + "/" + issue.getPackageVersion());
                    failedWithError(new Exception("Metadata and/or archive versions don't match"));
                    return;
                }

                // JSON serialization runs on the background executor, file writes on the
                // file-system executor, and state updates are posted back to the main thread; each
                // hop re-checks mCancelled.
                mBackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled) {
                            return;
                        }

                        // The ID is set before serialization so the saved partial JSON carries
                        // this context's issue ID.
                        issue.setID(mIssueID);

                        JSONObject jsonObject;
                        try {
                            jsonObject = issue.jsonRepresentation();
                        } catch (JSONException e) {
                            Log.error("Serializing issue JSON", e);
                            failedWithError(new Exception(e));
                            return;
                        }

                        final String jsonString = jsonObject.toString();

                        mFileSystemExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (mCancelled) {
                                    return;
                                }

                                // AtomicFile keeps the previous file as a backup until
                                // finishWrite, so an interrupted write does not become the
                                // committed metadata file.
                                AtomicFile xmlFile = new AtomicFile(mMetadataXMLPath);
                                FileOutputStream fos = null;
                                try {
                                    fos = xmlFile.startWrite();
                                    fos.write(downloadedBytes);
                                    xmlFile.finishWrite(fos);
                                } catch (IOException e) {
                                    IOUtils.failSilently(xmlFile, fos);
                                    Log.error("Error writing metadata XML to path '" + mMetadataXMLPath + "'", e);
                                    // no exit, we can survive this as we still have the loaded data.
                                }

                                // Unlike the XML write, a failure here fails the load, because the
                                // IssueProcessor is constructed with mPartialIssueJSONPath.
                                AtomicFile jsonFile = new AtomicFile(mPartialIssueJSONPath);
                                try {
                                    fos = jsonFile.startWrite();
                                    fos.write(jsonString.getBytes());
                                    jsonFile.finishWrite(fos);
                                } catch (IOException e) {
                                    Log.error("Error writing partial issue JSON to path '" + mPartialIssueJSONPath + "'", e);
                                    IOUtils.failSilently(jsonFile, fos);
                                    failedWithError(new Exception(e));
                                    return;
                                }

                                mMainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mCancelled) {
                                            return;
                                        }

                                        // Clearing mMetadataDownload is required for
                                        // checkDidSucceed, which waits until every helper
                                        // reference is null.
                                        mMetadataDownload = null;
                                        mMetadataDownloaded = true;
                                        mMetadataIssue = issue;
                                        mMetadataIssue.setIssueBasePath(getExtractionDirectory());
                                        mMetadataIssue.setAdsContainerPath(mAdsContainerDir);
                                        mListener.issueLoadContextMetadataDownloaded(IssueLoadContext.this);

                                        // If extraction already created the processor, this is
                                        // where processing begins; the other two checks each act
                                        // only when all their flags hold.
                                        checkStartingIssueProcessor();
                                        checkNotifyingIssueReadyToBeOpened();
                                        checkNotifyingDownloadComplete();
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public void metadataDownloadDidFailWithError(MetadataDownload metadataDownload, Exception exception) {
                Log.error("Metadata download failed.", exception);
                mMetadataDownload = null;
                failedWithError(exception);
            }

            @Override
            public DataProcessor metadataDownloadDataProcessor(MetadataDownload metadataDownload) {
                // The listener is only asked for a metadata processor when the constructor flag
                // requested it; null tells MetadataDownload to use the bytes as downloaded.
                if (mMetadataNeedsProcessing) {
                    return mListener.issueLoadContextDataProcessor(IssueLoadContext.this, true);
                }
                return null;
            }
        });
        mMetadataDownload.startDownload(mMetadataURL, mMetadataDownloadSize, userID, token);
    }

    /**
     * Throws if any helper from a previous run is still referenced; clearState nulls all four, so
     * a run must have finished, failed or been cancelled first.
     */
    private void startOrContinueDownload(final boolean resume, String userID, String token) {
        if (mArchiveExtractor != null || mIssueDownload != null || mIssueProcessor != null || mMetadataDownload != null) {
            throw new IllegalStateException("Internal object exists");
        }
        mRuleEngine.downloadBegan(mIssueID);
        mArchiveDownloaded = false;
        // Both public callers reset mMetadataDownloaded beforehand, so metadata is fetched again
        // on every start or resume.
        if (!mMetadataDownloaded) {
            startMetadataDownload(userID, token);
        }

        mIssueDownload = new IssueDownload(mUrlDownloadQueue, mFileSystemExecutor);

        // Fixed file name, so continueDownload configures the same file that an earlier run wrote
        // to.
        mDownloadDestinationFile = new File(mDownloadDestinationDirectory, "Archive.tar");
        mCancelled = false;

        mIssueDownload.configure(mArchiveURL, mDownloadDestinationFile, mArchiveDownloadSize, userID, token);
        mIssueDownload.setListener(new IssueDownload.Listener() {

            @Override
            public void issueDownloadDidSucceed(IssueDownload download) {
                Log.info("Download succeed for URL %s", download.getURL());

                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                mArchiveDownloaded = true;
                mIssueDownload = null;
                mState = State.PROCESSING;

                long downloadLength = download.getTotalDownloadedLength();

                if (downloadLength > 0 && mArchiveDownloadSize > 0 && downloadLength != mArchiveDownloadSize) {
                    String msg = "Downloaded archive size doesn't match expected size: " +
                            String.valueOf(downloadLength) + " != " + mArchiveDownloadSize + ".";
                    Log.error(msg);
                    issueDownloadDidFailWithError(download, new Exception(msg));
                    return;
                }

                // we set the known size in here, although we should already know it at this point
                mArchiveExtractor.setSourceFileSize(downloadLength);
                // we also note readability in the extractor here, it will not bother extracting if there are no bytes to be read
                mArchiveExtractor.noteBytesAreReadableFromSourceFile();

                // Readiness is checked first, then a final progress report with
                // nonChunkUpdate=false, then download-complete and success, each gated by its own
                // flags.
                checkNotifyingIssueReadyToBeOpened();
                notifyDownloadProgressed(false);
                checkNotifyingDownloadComplete();

                checkDidSucceed();
            }

            @Override
            public void issueDownloadDidFailWithError(IssueDownload download, Exception exception) {
                Log.warn("issueDownloadDidFail", exception);
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                mIssueDownload = null;
                failedWithError(exception);
            }

            @Override
            public void issueDownloadDidStart(IssueDownload download) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                mListener.issueLoadContextStartedDownload(IssueLoadContext.this);
            }

            @Override
            public void issueDownloadReceivedRequiredContentLength(IssueDownload download, long requiredContentLength) {
                Log.debug("required content length received: %d", requiredContentLength);

                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                if (mArchiveDownloadSize == -1) {
                    mArchiveDownloadSize = requiredContentLength;
                }

                if (mArchiveDownloadSize > 0 && mArchiveExtractor != null) {
                    mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
                }

                mListener.issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext.this, mArchiveDownloadSize);
            }

            @Override
            public void issueDownloadReceivedResponse(IssueDownload download, boolean resumed, long bytesDownloadedBeforeResume) {
                Log.verbose("issue download received response, resumed: %s", resumed, bytesDownloadedBeforeResume);

                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                if (mFirstDownloadResponseTime <= 0) {
                    mFirstDownloadResponseTime = SystemClock.elapsedRealtime();
                }

                mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume;

                mListener.issueLoadContextReceivedResponse(IssueLoadContext.this, resumed, bytesDownloadedBeforeResume);
            }

            @Override
            public void issueDownloadBytesReceived(IssueDownload download, long totalBytesReceived, long totalBytesExpectedFromDataSource) {
                Log.debug("issueDownloadBytesReceived, totalReceived %d, expectedContentLength %d", totalBytesReceived, totalBytesExpectedFromDataSource);

                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                // A positive total from the data source is adopted only while no expected size is
                // known.
                if (totalBytesExpectedFromDataSource > 0 && getExpectedArchiveDownloadSize() <= 0) {
                    mArchiveDownloadSize = totalBytesExpectedFromDataSource;
                }

                mArchiveBytesDownloaded = totalBytesReceived;

                notifyDownloadProgressed(true);

                if (mArchiveExtractor == null) {
                    startExtraction();
                } else {
                    // we note that we have more bytes on the disk available for reading
                    mArchiveExtractor.noteBytesAreReadableFromSourceFile();
                }
            }

            @Override
            public void issueDownloadDidProcessExistingFile(IssueDownload download) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                if (mState != State.PROCESSED) {
                    startExtraction();
                    mIssueDownload.continueDownload();
                }
            }
        });

        mState = State.DOWNLOADING;

        // For a resume, startProcessingExistingFile returning false means there is nothing usable
        // on disk, so the download continues directly.
        if (!resume) {
            mIssueDownload.startDownload();
            return;
        }
        if (!mIssueDownload.startProcessingExistingFile()) {
            mIssueDownload.continueDownload();
        }
    }

    /**
     * Creates the processor and wires its callbacks but does not begin processing;
     * checkStartingIssueProcessor does that once metadata is present.
     */
    private void startProcessing() {
        mIssueProcessor = new IssueProcessor(mAdManager, mPartialIssueJSONPath, getExtractionDirectory(), mAdsContainerDir, mRuleEngine, mCommonBitmapManagerInfoLoadListener);

        mIssueProcessor.setListener(new IssueProcessor.Listener() {
            @Override
            public void onIssueProcessorSuccess(IssueProcessor processor, Issue issue, byte[] sourceBytes, boolean verified) {
                Log.info("onIssueProcessorSuccess");
                // Processing success sets PROCESSED, which keeps cancel from acting and makes the
                // existing-file callback skip extraction.
                mState = State.PROCESSED;

                mIssueProcessed = true;

                mProcessedIssue = issue;
                checkNotifyingIssueReadyToBeOpened();

                mListener.issueLoadContextFinishedProcessing(IssueLoadContext.this, issue, sourceBytes, verified);

                mRuleEngine.downloadDidEnd(mIssueID);

                // release issue processor
                mIssueProcessor = null;
                // The processor reference was cleared just above because checkDidSucceed requires
                // mIssueProcessor to be null.
                checkDidSucceed();
            }

            @Override
            public void onIssueProcessorFailure(IssueProcessor processor, Exception exception) {
                Log.error("IssueProcessor.Listener onIssueProcessorFailure", exception);

                // Any Throwable from cancelling the extractor is only logged, so failedWithError
                // still runs and the listener hears of the failure.
                try {
                    mArchiveExtractor.cancel();
                } catch (Throwable e) {
                    Log.warn("error while cancelling ArchiveExtractor", e);
                }

                failedWithError(exception);
            }

            @Override
            public void onIssueProcessorProcessingProgress(IssueProcessor processor, float percentProgress) {
                Log.debug("IssueProcessor.Listener onIssueProcessorProcessingProgress " + (int) (100.0f * percentProgress) + "%");
                mProcessingProgress = percentProgress;
                notifyProcessingProgressed();
            }

            @Override
            public void onIssueReadyToBeOpened(IssueProcessor processor, Issue issue) {
                Log.info("IssueProcessor.Listener onIssueReadyToBeOpened");

                mProcessedIssue = issue;
                checkNotifyingIssueReadyToBeOpened();
            }

            @Override
            public void onIssueProcessorAdDownloadProgress(IssueProcessor processor, long adBytesDownloaded, long adBytesExpected) {
                mAdBytesDownloaded = adBytesDownloaded;
                mAdBytesExpected = adBytesExpected;
                notifyDownloadProgressed(true);
            }

            @Override
            public void onIssueProcessorAdDownloadFinish(IssueProcessor processor) {
                Log.info("IssueProcessor.Listener AdDownloadFinish");
                // Setting downloaded equal to expected lets the combined total reach the full
                // expected value before the completion checks run.
                mAdBytesDownloaded = mAdBytesExpected;
                mAdsDownloaded = true;
                notifyDownloadProgressed(false);
                checkNotifyingDownloadComplete();
                checkNotifyingIssueReadyToBeOpened();
                checkDidSucceed();
            }
        });
    }

    /**
     * Builds the processor before the extractor so the first onExtractedFile callback already has
     * a processor to feed.
     */
    private void startExtraction() {
        Log.debug("startExtraction, mArchiveExtractor: " + mArchiveExtractor);

        Assertions.assertMainThread();

        if (mArchiveDataNeedsProcessing) {
            // The archive data processor is cached across calls and requested from the listener
            // only once per run; clearState drops it.
            if (mPackageDataProcessor == null) {
                mPackageDataProcessor = mListener.issueLoadContextDataProcessor(this, false);
                if (mPackageDataProcessor == null) {
                    throw new IllegalStateException("issueLoadContextDataProcessor returned null");
                }
            }
        }

        startProcessing();

        mArchiveExtractor = new ArchiveExtractor();
        // Only a known size is passed here; otherwise the size arrives through the content-length
        // or completion callbacks.
        if (mArchiveDownloadSize > 0) {
            mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
        }

        mArchiveExtractor.setListener(new ArchiveExtractor.Listener() {

            @Override
            public void onExtractedFile(ArchiveExtractor extractor, String relativeFilePath) {
                Log.debug("onExtractedFile, relativeFilePath: " + relativeFilePath);

                // Ignore callbacks from an extractor that is no longer the current one
                if (mArchiveExtractor != extractor) {
                    Log.error("not our extractor, not adding file: " + relativeFilePath);
                    return;
                }

                Assertions.assertMainThread();

                // Called per file so processing begins as soon as both metadata and the first
                // extracted file exist.
                checkStartingIssueProcessor();

                if (mIssueProcessor != null) {
                    mIssueProcessor.addedFileWithRelativePath(relativeFilePath);
                }
            }

            @Override
            public void onExtractionSucceeded(ArchiveExtractor extractor) {
                Log.debug("onExtractionSucceeded");

                // Ignore callbacks from an extractor that is no longer the current one
                if (mArchiveExtractor != extractor) {
                    return;
                }
                Assertions.assertMainThread();

                // This flag is one of the conditions for readiness and for overall success.
                mPackageExtracted = true;

                checkStartingIssueProcessor();

                if (mIssueProcessor != null) {
                    // Tells the processor no more files will be added.
                    mIssueProcessor.allFilesAdded();
                }

                checkNotifyingIssueReadyToBeOpened();

                mListener.issueLoadContextFinishedExtracting(IssueLoadContext.this);
            }

            @Override
            public void onExtractionFailed(ArchiveExtractor extractor, Exception error) {
                Log.warn("Extraction failed");
                // Ignore callbacks from an extractor that is no longer the current one
                if (mArchiveExtractor != extractor) {
                    return;
                }
                Assertions.assertMainThread();

                failedWithError(error);
            }
        });

        mArchiveExtractor.startExtracting(mDownloadDestinationFile, mExtractionDirectory, mPackageDataProcessor);
    }

    /**
     * Processing begins at most once: only after metadata is present, before any processed issue
     * exists, and when the processor has not begun.
     */
    private void checkStartingIssueProcessor() {
        if (mMetadataDownloaded && mProcessedIssue == null && mIssueProcessor != null && !mIssueProcessor.hasBegunProcessing()) {
            mIssueProcessor.beginProcessing();
        } else {
            Log.verbose("mIssueProcessor already processing, not starting, processing: %s ", mIssueProcessor != null ? mIssueProcessor.hasBegunProcessing() : false);
        }
    }

    /**
     * All five conditions must hold; mHasNotifiedOfIssueReadyToBeOpened makes the notification
     * one-shot although this is called from many places.
     */
    private void checkNotifyingIssueReadyToBeOpened() {
        if (!mArchiveDownloaded || !mMetadataDownloaded || mProcessedIssue == null || !mAdsDownloaded || !mPackageExtracted) {
            return;
        }
        if (mHasNotifiedOfIssueReadyToBeOpened) {
            return;
        }
        mHasNotifiedOfIssueReadyToBeOpened = true;
        // The issue is captured now because clearState can null mProcessedIssue before the posted
        // runnable runs.
        final Issue issue = mProcessedIssue;
        // Posting defers the listener call until the current callback returns, and the runnable
        // drops it if the load was cancelled meanwhile.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }

                mListener.issueLoadContextIssueReadyToBeOpened(IssueLoadContext.this, issue);
            }
        });
    }

    /**
     * Called right after each of the three flags is set, so whichever of metadata, archive or ads
     * finishes last triggers the notification.
     */
    private void checkNotifyingDownloadComplete() {
        if (mAdsDownloaded && mArchiveDownloaded && mMetadataDownloaded) {
            mListener.issueLoadContextDownloadComplete(this);
        }
    }

    // Called on the main thread
    private void failedWithErrorInternal(final Exception error) {
        Assertions.assertMainThread();
        if (mCancelled) {
            return;
        }
        // A null error is logged with an empty message and still passed to the listener.
        Log.error(String.format("Download for issue failed with error '%s'", error != null ? error.getMessage() : ""));

        if (mIssueDownload != null) {
            mIssueDownload.cancel();
        }

        clearState();

        mListener.issueLoadContextLoadFailed(this, error);
    }

    /**
     * Success needs all five flags and every helper released; clearState then cancels and drops
     * the extractor before the listener is told.
     */
    private void checkDidSucceed() {
        if (mArchiveDownloaded && mMetadataDownloaded && mAdsDownloaded && mPackageExtracted && mIssueProcessed) {
            if (mIssueDownload == null && mMetadataDownload == null && mIssueProcessor == null) {
                clearState();

                Log.info("Load succeeded.");
                mListener.issueLoadContextLoadSucceeded(this);
            }
        }
    }

    /**
     * Worker-thread callers, such as the metadata write chain, are moved to the main thread
     * because failedWithErrorInternal asserts it.
     */
    private void failedWithError(final Exception error) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    failedWithErrorInternal(error);
                }
            });
        } else {
            failedWithErrorInternal(error);
        }
    }

    /**
     * Cancels and nulls every helper so the startOrContinueDownload guard passes next time; the
     * completion flags and byte counters are left for the start methods to reset.
     */
    private void clearState() {
        mState = State.INITIALIZED;
        mProcessedIssue = null;
        mPackageDataProcessor = null;

        if (mMetadataDownload != null) {
            mMetadataDownload.cancel();
            mMetadataDownload = null;
        }
        if (mIssueDownload != null) {
            mIssueDownload.cancel();
            mIssueDownload = null;
        }
        if (mArchiveExtractor != null) {
            mArchiveExtractor.cancel();
            mArchiveExtractor = null;
        }
        if (mIssueProcessor != null) {
            mIssueProcessor.cancel();
            mIssueProcessor = null;
        }
    }

    /**
     * Sums only positive parts: an expected archive of 10,000,000 plus 500,000 expected ad bytes
     * gives 10,500,000, and if both are unknown the expected total becomes -1.
     */
    private void updateDownloadBytes() {
        long archiveDownloadSize = 0;

        if (mArchiveDownloadSize > 0) {
            archiveDownloadSize += mArchiveDownloadSize;
        }

        if (mAdBytesExpected > 0) {
            archiveDownloadSize += mAdBytesExpected;
        }

        if (archiveDownloadSize <= 0) {
            archiveDownloadSize = -1;
        }

        mTotalBytesExpected = archiveDownloadSize;

        long newTotal = 0;

        if (mArchiveBytesDownloaded > 0) {
            newTotal += mArchiveBytesDownloaded;
        }

        if (mAdBytesDownloaded > 0) {
            newTotal += mAdBytesDownloaded;
        }
        mTotalBytesDownloaded = newTotal;
    }

    /**
     * nonChunkUpdate is true for per-chunk and ad progress and false for completion events, which
     * never take the kilobyte-only branch.
     */
    private void notifyDownloadProgressed (boolean nonChunkUpdate) {
        if (mCancelled) {
            return;
        }

        updateDownloadBytes();

        long bytesDownloaded;
        long bytesExpected;

        // we do not know how much we're expecting (perhaps chunked encoding)
        boolean doesNotHaveExpectedBytes = getExpectedArchiveDownloadSize() <= 0;

        boolean hasDownloadedAtLeastSomeAdBytes = getAdBytesDownloaded() > 0;

        // 1048576 bytes is 1024 * 1024.
        boolean downloadUnderOneMegabyte = mArchiveBytesDownloaded < 1048576;

        // Integer percent: 50,000 of 10,000,000 gives 50,000 * 100 / 10,000,000 = 0, which counts
        // as under 1%.
        boolean expectedProgressIsUnder1Percent = mTotalBytesExpected <= 0 ||
                (mArchiveDownloadSize > 0 && (mArchiveBytesDownloaded * 100 / mArchiveDownloadSize) < 1);

        // Within this time from the first response, progress is not reported as real progress yet
        long timeBetweelReceivedResponseAndLastChunk = 1500;
        // True for 1500 ms after the first response; before any response the start time is zero,
        // so the difference is large and this is false.
        boolean isFirstChunkOfDataTooSlow = ((SystemClock.elapsedRealtime() - mFirstDownloadResponseTime) < timeBetweelReceivedResponseAndLastChunk);

        // Kilobyte-only mode applies to chunk updates under 1 MiB when the size is unknown, the
        // response is recent, or no ad bytes exist and progress is under 1%.
        boolean showKBAndNoSpeed =
                nonChunkUpdate &&
                        downloadUnderOneMegabyte &&
                        (doesNotHaveExpectedBytes || isFirstChunkOfDataTooSlow || (!hasDownloadedAtLeastSomeAdBytes && expectedProgressIsUnder1Percent));

        // -1/-1 tells the listener there is no usable byte count yet.
        if (showKBAndNoSpeed) {
            bytesDownloaded = -1;
            bytesExpected = -1;
        } else {
            // The baseline is fixed once, at the first real report: for a chunk update with
            // 3,200,000 total and 3,000,000 before resume it is 200,000; a negative result is
            // logged and set to zero.
            if (mByteCountAtStartOfTellingRealProgress < 0) {
                if (nonChunkUpdate) {
                    mByteCountAtStartOfTellingRealProgress = mTotalBytesDownloaded - mBytesDownloadedBeforeResume;

                    if (mByteCountAtStartOfTellingRealProgress < 0) {
                        Log.error(String.format("Invalid byteCountAtStartOfTellingRealProgress %d. totalBytesDownloaded %d, bytesDownloadedBeforeResume %d.",
                            mByteCountAtStartOfTellingRealProgress,
                            mTotalBytesDownloaded,
                            mBytesDownloadedBeforeResume));

                        mByteCountAtStartOfTellingRealProgress = 0;
                    }
                } else {
                    // Completion events take the pre-resume byte count directly as the baseline.
                    mByteCountAtStartOfTellingRealProgress = mBytesDownloadedBeforeResume;
                }

                // With an expected total of 1,000 and a baseline of 1,000, the baseline becomes
                // 999, so bytesExpected is 1 instead of 0.
                if (mByteCountAtStartOfTellingRealProgress == mTotalBytesExpected && mTotalBytesExpected > 0 ) {
                    mByteCountAtStartOfTellingRealProgress = mTotalBytesExpected - 1; // so that it cannot be 100% since the downloading is not complete
                }
            }

            // Both values are shifted by the baseline: 3,200,000 of 10,000,000 with baseline
            // 200,000 reports 3,000,000 of 9,800,000.
            if (mTotalBytesExpected > 0) {
                bytesDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
                bytesExpected = mTotalBytesExpected - mByteCountAtStartOfTellingRealProgress;
            } else {
                // just report how much we've downloaded if we don't have an expected value
                bytesDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
                bytesExpected = -1;
            }
        }

        mListener.issueLoadContextProgressedDownload(this, bytesDownloaded, bytesExpected);
    }

    /**
     * Forwards the last fraction stored by the processor progress callback.
     */
    private void notifyProcessingProgressed () {
        mListener.issueLoadContextProgressedProcessing(this, mProcessingProgress);
    }
}
