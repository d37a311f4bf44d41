/*
 * Tracks one issue stored under a base directory through download, extraction, processing and
 * preparation for reading, and saves its progress to state.json so that an interrupted load can be
 * resumed after loadMetadata. Callers and delegate callbacks work with mExternalState on the
 * thread that owns the callback Handler, which onPreparationEnded asserts is the main thread. All
 * disk work and every change to mInternalState run on the file-system executor. Each load event
 * first updates and saves the internal copy on the executor, then is posted back to mirror the
 * same change into the external state and tell the LoadDelegate. A load starts from INITIALIZED
 * through startDownload, continueDownload or continueProcessing; preparation starts with
 * startPreparingForPresentation; invalidate ends the instance.
 */
package fi.selbenix.maggio.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.loading.IssueLoadContext;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SlotAdProcessor;
import fi.selbenix.maggio.reader.util.IOUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.SpeedTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only code in this package can create instances, since the constructor is package-private. Once
 * the instance is invalidated, most public methods log and return a neutral value or throw.
 */
public class LibraryIssue {
    /**
     * Most of these callbacks arrive after mExternalState already reflects the event, so a
     * delegate that queries getLoadState sees the new flags and counters.
     */
    public interface LoadDelegate {
        void libraryIssueLoadSucceeded(@NonNull LibraryIssue libraryIssue);
        void libraryIssueLoadFailed(@NonNull LibraryIssue libraryIssue, @Nullable Exception error);
        void libraryIssueStartedDownload(@NonNull LibraryIssue libraryIssue);
        void libraryIssueDownloadCompleted(@NonNull LibraryIssue libraryIssue);
        void libraryIssueReadyForPresentationPreparation(@NonNull LibraryIssue libraryIssue);
        void libraryIssueLoadCancelled(@NonNull LibraryIssue libraryIssue); // cancel has finished
        /**
         * previousBytes is the offset the load context reports for a resumed request; the same
         * value has already been stored in the external state's bytesDownloadedBeforeResume.
         */
        void libraryIssueReceivedResponse(@NonNull LibraryIssue libraryIssue, boolean continueRequest, long previousBytes);
        void libraryIssueReceivedRequiredArchiveDownloadSize(@NonNull LibraryIssue libraryIssue, long requiredArchiveDownloadSize);
        void libraryIssueDownloadProgressed(@NonNull LibraryIssue libraryIssue, long totalBytesDownloaded, long expectedTotalBytes);

        /**
         * Called synchronously whenever the load context asks for a processor; a null result is
         * passed straight back to the load context.
         */
        @Nullable DataProcessor dataProcessorForLibraryIssue(@NonNull LibraryIssue libraryIssue, boolean dataNeedsProcessing);
    }

    /**
     * Each listener in a preparation round is called at most once, with success when an Issue was
     * obtained and with failure otherwise, and is then dropped from the round.
     */
    public interface PreparationListener {
        void onLibraryIssuePrepared(@NonNull LibraryIssue libraryIssue);
        void onLibraryIssuePreparationFailed(@NonNull LibraryIssue libraryIssue, @Nullable Exception error);
    }

    /**
     * loadState overwrites this with the id stored in state.json; invalidate clears it from a task
     * on the executor.
     */
    @NonNull private String mIssueID;
    /**
     * Root directory for state.json, download, the versioned contents and JSON files, and ads. It
     * is null only after invalidate, which is why getExtractionDirectory tests it.
     */
    @Nullable private File mBasePath;
    /**
     * Checks and deletes loaded ads in the ads directory and fills ad slots. The constructor does
     * not reject null here, and willBeDeleted checks for it.
     */
    @NonNull private AdManager mAdManager;
    @NonNull private Factory mFactory;
    /**
     * Runs every disk read and write and every change to mInternalState. Tasks queued here recheck
     * mInvalidated and the current load context, because either may change before they run.
     */
    @NonNull private Executor mFileSystemExecutor;
    /**
     * Declared volatile because executor tasks read it while invalidate sets it on the caller's
     * thread.
     */
    private volatile boolean mInvalidated;

    @Nullable private LoadDelegate mLoadDelegate;
    /**
     * The state seen by callers and the delegate, changed only on the callback side. It is null
     * after invalidate, which is why public methods check mInvalidated before reading it.
     */
    @Nullable private LoadState mExternalState;
    /**
     * A copy owned by the executor, cloned from the external state whenever a load starts.
     * saveState serialises it, so it must be non-null while a load context is active; it is null
     * between loads.
     */
    @Nullable private LoadState mInternalState;

    /**
     * Set either by preparation loading issue-N.json or by the load context reporting the issue
     * ready to open. onPreparationEnded replaces it only while it is null.
     */
    @Nullable private Issue mIssue;
    /**
     * Bound to the looper of the thread that calls a start method, or of the first thread to start
     * preparation. Every result from the executor is posted through it.
     */
    @Nullable private Handler mCallbackHandler;

    /**
     * The current loader. Its identity is the guard that makes every listener callback ignore
     * events from a context that has been cancelled, has failed or succeeded, or has been
     * replaced.
     */
    @Nullable private IssueLoadContext mLoadContext;

    /**
     * Set by startDownload or loadState. Together with a positive metadata version, these URLs
     * gate isDownloadContinuable and isProcessingContinuable.
     */
    @Nullable private URL mArchiveURL;
    @Nullable private URL mMetadataURL;
    @Nullable private String mVariantName;
    /**
     * Passed to the factory for both the archive and the metadata, and saved so that a resumed
     * load uses the same value.
     */
    private boolean mDataNeedsProcessing;

    /**
     * Stays -1 until setCustomMaximumZoomFactor stores a clamped value between 1 and 10;
     * setCustomMaximumZoomFactorForIssue never applies a value of zero or less.
     */
    private float mCustomMaximumZoomFactor;
    /**
     * May be null. When the issue is the M2017 variant, it is told about each Issue that is loaded
     * or reported ready.
     */
    private CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    /**
     * onPreparationEnded sets this even when preparation fails, but isPreparedForPresentation also
     * needs mIssue and the view model, so a failed round still reads as unprepared. cancel resets
     * it.
     */
    private boolean mIsPreparedForPresentation;
    /**
     * Non-null while a preparation round is waiting to notify its listeners. Its presence is what
     * lets later callers join the running round instead of starting another one.
     */
    @Nullable private Set<PreparationListener> mPendingPreparationListeners;
    /**
     * Built from mIssue when preparation ends, and handed to the reading activity through the
     * Maggio presentation registry.
     */
    @Nullable private IssueViewModel mIssueViewModel;

    /**
     * Rejects a null id, path, factory or executor with IllegalArgumentException, but accepts the
     * ad manager and the bitmap listener as given. The instance starts INITIALIZED with an unknown
     * download speed of -1, and has no internal state until a load begins.
     */
    LibraryIssue(@NonNull String issueID, @NonNull File basePath, @NonNull AdManager adManager,
                 @NonNull Factory factory, @NonNull Executor fileSystemExecutor,
                 CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        if (issueID == null) {
            throw new IllegalArgumentException("issueID must not be null");
        }

        if (basePath == null) {
            throw new IllegalArgumentException("basePath must not be null");
        }

        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }

        if (fileSystemExecutor == null) {
            throw new IllegalArgumentException("fileSystemExecutor must not be null");
        }

        mIssueID = issueID;
        mAdManager = adManager;
        mFactory = factory;
        mBasePath = basePath;
        mFileSystemExecutor = fileSystemExecutor;

        mExternalState = new LoadState();
        mExternalState.setState(LoadState.State.INITIALIZED);
        mExternalState.setCurrentDownloadSpeed(-1);

        mCustomMaximumZoomFactor = -1;
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    /**
     * Derives the coarse state from the three done flags after an extraction, processing or
     * download event. With all three flags true the state is PROCESSED. Downloaded but not
     * processed gives PROCESSING, whatever the extract flag says. Nothing downloaded gives
     * DOWNLOADING. Downloaded and processed but not yet extracted also falls through to
     * DOWNLOADING.
     */
    private static void updateStateAfterEvent(@NonNull LoadState loadState) {
        if (loadState.isDoneDownloading() && loadState.isDoneExtracting() && loadState.isDoneProcessing()) {
            loadState.setState(LoadState.State.PROCESSED);
        } else if (loadState.isDoneDownloading() && !loadState.isDoneProcessing()) {
            loadState.setState(LoadState.State.PROCESSING);
        } else if (loadState.isDoneDownloading() && loadState.isDoneExtracting()) {
            loadState.setState(LoadState.State.INITIALIZED); // Going to processing state which can be continued.
        } else {
            loadState.setState(LoadState.State.DOWNLOADING);
        }
    }

    @Nullable CommonBitmapManagerInfoLoadListener getCommonBitmapManagerInfoLoadListener() {
        return mCommonBitmapManagerInfoLoadListener;
    }

    /**
     * Returns null once invalidate has run.
     */
    @NonNull
    File getBasePath() {
        return mBasePath;
    }

    /**
     * Not guarded by invalidation. Each post method reads the delegate at call time, so replacing
     * it also affects callbacks that are already queued.
     */
    public void setLoadDelegate(@Nullable LoadDelegate loadDelegate) {
        mLoadDelegate = loadDelegate;
    }

    /**
     * Returns the live external object rather than a copy, so a caller that holds it sees later
     * updates; returns null once the instance is invalidated.
     */
    @Nullable
    public LoadState getLoadState() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }

        return mExternalState;
    }

    /**
     * Sets a custom maximum zoom factor for the issue. If the factor is set,
     * the Issue will use that as its maximum allowed zoom level instead of normally
     * calculating one. The factor will be clamped between 1.0 and 10.0.
     * @param customMaximumZoomFactor Custom maximum zoom factor to be used for the issue.
     */
    public void setCustomMaximumZoomFactor(float customMaximumZoomFactor) {
        if (customMaximumZoomFactor < 1.0f) {
            customMaximumZoomFactor = 1.0f;
        }

        if (customMaximumZoomFactor > 10.0f) {
            customMaximumZoomFactor = 10.0f;
        }

        // For example, 0.5 is stored as 1.0 and 12.0 as 10.0. The stored value reaches the Issue
        // only when preparation starts or a reading intent is built.
        mCustomMaximumZoomFactor = customMaximumZoomFactor;
    }

    /**
     * Every state except INITIALIZED and INVALID counts as loading, so DOWNLOADING, PROCESSING and
     * also PROCESSED return true.
     */
    public boolean isLoading() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        return (mExternalState.getState() != LoadState.State.INITIALIZED && mExternalState.getState() != LoadState.State.INVALID);
    }

    /**
     * True only for an issue that has never been given download info. It must be idle with no done
     * flags, have metadata version exactly 0 and both URLs unset, and no download may have begun.
     * After loadMetadata restores URLs this returns false, and the continue checks apply instead.
     */
    public boolean isDownloadStartable() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean isCurrentlyLoading = this.isLoading();
        boolean isDoneDownloading = mExternalState.isDoneDownloading();
        boolean isDoneExtracting = mExternalState.isDoneExtracting();
        boolean noArchiveAndMetadataInfo = (mExternalState.getMetadataVersion() == 0 && mArchiveURL == null && mMetadataURL == null);
        boolean anyAttemptedToDownload = mExternalState.hasDownloadBegun();
        return !isCurrentlyLoading && !isDoneDownloading && !isDoneExtracting && noArchiveAndMetadataInfo && !anyAttemptedToDownload;
    }

    /**
     * True when the issue is idle, is not both downloaded and extracted, and has a positive
     * metadata version and both URLs. For example, an issue that is downloaded but not yet
     * extracted still counts as continuable.
     */
    public boolean isDownloadContinuable() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean isCurrentlyLoading = this.isLoading();
        boolean isDownloadedCompletely = mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting();
        boolean noArchiveAndMetadataInfo = (mExternalState.getMetadataVersion() <= 0 || mArchiveURL == null || mMetadataURL == null);
        return !isCurrentlyLoading && !isDownloadedCompletely && !noArchiveAndMetadataInfo;
    }

    /**
     * Requires an idle issue that is downloaded and extracted, with the same stored-info test as
     * continuing a download. An issue already flagged done processing still qualifies while
     * hasUnprocessedAdPages is set.
     */
    public boolean isProcessingContinuable() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean isCurrentlyLoading = this.isLoading();
        boolean isDownloadedCompletely = mExternalState.isDoneDownloading();
        boolean isExtracted = mExternalState.isDoneExtracting();
        boolean isProcessed = mExternalState.isDoneProcessing() && !mExternalState.hasUnprocessedAdPages();
        boolean noArchiveAndMetadataInfo = (mExternalState.getMetadataVersion() <= 0 || mArchiveURL == null || mMetadataURL == null);
        return !isCurrentlyLoading && isDownloadedCompletely && isExtracted && !isProcessed && !noArchiveAndMetadataInfo;
    }

    /**
     * Whether this instance can have preparePresentation executed.
     * @return true, if ready to have preparePresentation sent to a PreparationListener.
     */
    public boolean isReadyToBePreparedForPresentation() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        File basePath = this.getExtractionDirectory();
        boolean hasBasePath = basePath != null;
        boolean loadingForPresentation = mExternalState.getState() == LoadState.State.PROCESSING && mExternalState.areMandatoryPagesProcessed();
        boolean isPresentable = mExternalState.getState() == LoadState.State.PROCESSED;
        return hasBasePath && (loadingForPresentation || isPresentable);
    }

    @Nullable
    public Intent intentForReadingActivity(Context packageContext, @Nullable AnalyticsListener analyticsListener) {
        return intentForReadingActivity(packageContext, analyticsListener, null);
    }

    /**
     * Make an intent for opening an instance of IssueReadingActivity. You may for example include
     * the resulting Intent in a Notification for the user to launch the reader.
     * @return intent to start reading
     */
    @Nullable
    public Intent intentForReadingActivity(Context packageContext, @Nullable AnalyticsListener analyticsListener, @Nullable String errorMessage) {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }

        if (!this.isPreparedForPresentation()) {
            throw new IllegalStateException("LibraryIssue isn't prepared for presentation");
        }

        if (mIssueViewModel == null) {
            Log.error("No IssueViewModel!");
            return null;
        }

        // Applies the zoom factor again so that a value set after preparation still reaches the
        // Issue before reading starts.
        setCustomMaximumZoomFactorForIssue();

        Maggio.IssuePresentationInfo info = new Maggio.IssuePresentationInfo(mIssueViewModel);

        if (analyticsListener != null) {
            info.addAnalyticsListener(analyticsListener);
        }

        String identifier = Maggio.getInstance().insertNewPresentationInfo(info);
        Intent intent = new Intent(packageContext, IssueReadingActivity.class);
        intent.putExtra("MaggioReaderIssuePresentationIdentifier", identifier);
        intent.putExtra("errorMessage", errorMessage);
        return intent;
    }

    /**
     * Whether this instance is ready to have open sent
     * @return true, if this instance is prepared for presentation.
     */
    public boolean isPreparedForPresentation() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        return mIsPreparedForPresentation && mIssue != null && mIssueViewModel != null;
    }

    /**
     * Prepares this Issue for presentation, i.e. opening for reading. When preparing for presentation
     * is completed, the PreparationListener is notified. For this method to be called, the instance
     * needs to be in state PROCESSED which means it's already downloaded and processed or
     * in state PROCESSING but mandatoryPagesProcessed is YES, which means that beginning pages of
     * the issue are processed but processing is still in progress.
     */
    public void startPreparingForPresentation(@NonNull final PreparationListener preparationListener) {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (preparationListener == null) {
            throw new IllegalArgumentException("PreparationListener must not be null");
        }

        // Throws instead of waiting. The delegate's libraryIssueReadyForPresentationPreparation
        // callback, or a PROCESSED state, tells the caller when this call is allowed.
        if (!this.isReadyToBePreparedForPresentation()) {
            throw new IllegalStateException("While issue is being loaded, this method must be called after libraryIssueReadyForPresentationPreparation() has been called");
        }

        // The Handler binds to the calling thread's looper. An existing Handler is kept, so
        // results go on arriving on the thread that started the load.
        if (mCallbackHandler == null) {
            mCallbackHandler = new Handler();
        }

        // Must be read before the set is created below, because the existence of the set is what
        // marks a round as in progress.
        boolean alreadyPreparing = mPendingPreparationListeners != null;

        if (mPendingPreparationListeners == null) {
            mPendingPreparationListeners = new HashSet<PreparationListener>();
        }

        /*
            If multiple listeners try to prepare an issue concurrently, only one initial preparation
            will be ongoing and the other ones will simply use the resulting issue.
        */
        mPendingPreparationListeners.add(preparationListener);

        // A second caller only joins the set; the running round notifies it when it ends.
        if (alreadyPreparing) {
            return;
        }

        if (this.isPreparedForPresentation()) {
            // Issue has been processed and is ready to be read even without a PreparationListener.
            if (mIssue == null) {
                throw new IllegalStateException("Is prepared, but still doesn't have issue");
            }

            // Still do the callback asynchronously.
            final Issue issue = mIssue;
            mCallbackHandler.post(new Runnable() {
                public void run() {
                    // Passing true tells onPreparationEnded that the issue was already in memory,
                    // so finding mIssue null there is logged as unexpected.
                    onPreparationEnded(issue, null, true);
                }
            });
        } else {
            this.startPreparingIssue();
        }
    }

    /**
     * Parses issue-N.json on the executor unless an Issue already exists, then hands the result
     * back through the callback handler. A parse failure is wrapped and passed on with a null
     * issue, which makes the round end in failure.
     */
    private void startPreparingIssue() {
        final Issue existingIssue = mIssue;
        // Issue may exist already if it's in PROCESSING state and now the user tries to read
        // only available data.

        setCustomMaximumZoomFactorForIssue();

        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Issue issue = null;
                Exception error = null;

                if (existingIssue != null) {
                    issue = existingIssue;
                } else {
                    try {
                        // The parsed issue gets its base and ads directories from this instance;
                        // the base directory depends on the archive version in the external state.
                        issue = Issue.loadIssue(getIssueJSONFile());
                        issue.setIssueBasePath(getExtractionDirectory());
                        issue.setAdsContainerPath(getAdsContainerPath());
                        if (issue.isM2017Variant() && mCommonBitmapManagerInfoLoadListener != null) {
                            mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(issue);
                        }
                    } catch (Exception e) {
                        error = new Exception(e);

                        Log.error("Reading existing issue failed", e);
                    }
                }
                // Copied into final locals because the anonymous Runnable can only capture
                // effectively final values.
                final Issue finalIssue = issue;
                final Exception finalError = error;
                mCallbackHandler.post(new Runnable() {
                    public void run() {
                        continuePreparation(finalIssue, existingIssue, finalError);
                    }
                });
            }
        });
    }

    /**
     * If the issue refers to ads the ad manager has not loaded and the state is PROCESSED, the
     * state drops to INITIALIZED so that continueProcessing's precondition holds and processing
     * runs again. The pending listeners stay registered until the load context reports the issue
     * ready or the load fails. In every other case the round ends now, and the last argument
     * records whether the issue was already in memory.
     */
    private void continuePreparation(@Nullable Issue issue, @Nullable final Issue existingIssue, @Nullable final Exception error) {
        boolean isIssueModified = isAnyAdMissing(issue);
        LoadState.State state = mExternalState.getState();
        if (isIssueModified && state == LoadState.State.PROCESSED) {
            // Missing ads are loaded by processing the issue again.
            mExternalState.setState(LoadState.State.INITIALIZED);
            continueProcessing();
        } else {
            onPreparationEnded(issue, error, existingIssue != null);
        }
    }

    /**
     * Returns true at the first ad identifier the ad manager reports as not loaded in the ads
     * directory. A null issue, or an issue with no identifiers, gives false.
     */
    private boolean isAnyAdMissing(@Nullable Issue issue) {
        if (issue != null) {
            final ArrayList<String> adIdentifiers = issue.getAdIdentifiers();
            final File adsContainerPath = getAdsContainerPath();
            for (String adIdentifier : adIdentifiers) {
                if (!mAdManager.hasLoadedAd(adIdentifier, adsContainerPath)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finishes a preparation round on the main thread. A null pending set means the round was
     * already completed or cancelled, so duplicate posts are dropped. An existing mIssue wins over
     * the one passed in, and the warnings only log mismatches. A null result fails the listeners.
     * Otherwise a view model is built and the listeners are notified, after slot ad processing
     * when the issue names an ad slot.
     */
    private void onPreparationEnded(@Nullable Issue issue, @Nullable final Exception error, boolean immediate) {
        Assertions.assertMainThread();

        if (mPendingPreparationListeners == null) {
            // Multiple successful issue prepartions have managed to add multiple callbacks to message
            // queue. Presumable that's ok.
            return;
        }

        // Set before success is known; isPreparedForPresentation still requires mIssue and the
        // view model.
        mIsPreparedForPresentation = true;

        if (mIssue == null) {
            if (immediate) {
                Log.warn("Issue was cleared behind our back.");
            }
            mIssue = issue;
        } else if (mIssue != issue) {
            Log.warn("Issue changed behind our back.");
        }

        if (mIssue == null) {
            // Failed to prepare issue.
            postLibraryIssuePrepared(error);
            return;
        }

        // When the issue came from startPreparingIssue or from the load context, the bitmap
        // listener was already told about it there, so it can hear about the same issue twice in
        // one round.
        if (mIssue.isM2017Variant() && mCommonBitmapManagerInfoLoadListener != null) {
            mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
        }

        mIssueViewModel = new IssueViewModel(mIssue);
        // For slot-based ads, wait for the slot ad to be processed before notifying listeners.
        if (mIssue.getAdSlotName() != null) {
            // Listeners are notified from the completion callback, so the pending set stays in
            // place until slot processing completes.
            SlotAdProcessor.processAdSlot(mAdManager, mIssueViewModel, new SlotAdProcessor.CompletionListener() {
                @Override
                public void onComplete() {
                    postLibraryIssuePrepared(error);
                }
            });
        } else {
            postLibraryIssuePrepared(error);
        }
    }

    /**
     * Does nothing until an Issue exists and a factor has been set; the default of -1 fails the
     * greater-than-zero test.
     */
    private void setCustomMaximumZoomFactorForIssue() {
        if (mIssue == null) {
            return;
        }

        if (mCustomMaximumZoomFactor > 0) {
            mIssue.setCustomMaximumZoomFactor(mCustomMaximumZoomFactor);
        }
    }

    /**
     * The set is detached before the loop, so a listener that starts another preparation from its
     * callback creates a new round instead of changing this set while it is being iterated. Every
     * listener gets the same outcome, decided by whether mIssue is non-null.
     */
    private void postLibraryIssuePrepared(@Nullable Exception error) {
        Set<PreparationListener> callbacks = mPendingPreparationListeners;

        // Throw away listeners and call each of them.
        mPendingPreparationListeners = null;

        if (callbacks != null) {
            for (PreparationListener listener : callbacks) {
                if (mIssue != null) {
                    listener.onLibraryIssuePrepared(this);
                } else {
                    listener.onLibraryIssuePreparationFailed(this, error);
                }
            }
        }
    }

    /**
     * Restores state.json into the external state and checks it, returning null on success or the
     * first error found. It parses the state, requires issue-N.json when the saved state claims
     * PROCESSED, and checks that the file parses. It then derives the state from the three done
     * flags, rejects processing without a download, and deletes the download directory if that
     * directory is no longer needed. The disk I/O runs on the caller's thread.
     */
    @Nullable
    Exception loadMetadata() {
        /* Load metadata from state.json file */
        try {
            File file = getStateFile();
            InputStream fis = new FileInputStream(file);

            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();

            // Decoded with the platform default charset, the same one saveState uses when it
            // encodes with getBytes.
            String stateJSONContent = new String(buffer);
            loadState(new JSONObject(stateJSONContent));
        } catch (Exception e) {
            Log.error("loadMetadata failed", e);
            return new Exception(e);
        }

        /* Check that the issue json can be loaded */
        File infoFile = getIssueJSONFile();
        // The issue JSON is written only after processing finishes, so its presence is taken to
        // mean processing completed.
        boolean isProcessedCompletely = infoFile.exists();
        if (!isProcessedCompletely && mExternalState.getState() == LoadState.State.PROCESSED) {
            return new Exception("Issue json missing");
        }

        if (isProcessedCompletely) {
            try {
                Issue.loadIssue(infoFile);
            } catch (Exception e) {
                Log.error("loadMetadata failed", e);
                return new Exception(e);
            }
        }

        // There may be a case state.json is saved, but downloading and/or processing hasn't been saved.

        if (mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting() && mExternalState.isDoneProcessing()) {
            mExternalState.setState(LoadState.State.PROCESSED);

        } else {
            // Any result short of all three flags becomes INITIALIZED rather than DOWNLOADING or
            // PROCESSING, because no load context is running after a restore and every continue
            // method requires INITIALIZED.
            mExternalState.setState(LoadState.State.INITIALIZED);
        }

        // A processing flag without the download flag is rejected, even though the state was
        // already set above.
        if (mExternalState.isDoneProcessing() && !mExternalState.isDoneDownloading()) {
            return new Exception("Invalid state");
        }

        // Uses the external state, because no internal copy exists before a load starts.
        checkForDeletingDownloadedArchiveFromState(mExternalState);

        return null;
    }

    /**
     * Stops an active load; INITIALIZED and PROCESSED return at once. The load context is
     * cancelled and detached first, so its later callbacks fail the identity check. Pending
     * preparation listeners are dropped without being called. The state returns to INITIALIZED
     * synchronously, so a new start may follow immediately.
     */
    public void cancel() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (mExternalState.getState() == LoadState.State.INITIALIZED || mExternalState.getState() == LoadState.State.PROCESSED) {
            // Cancelled, or never started or already finished/processed.
            return;
        }

        if (mLoadContext != null) {
            mLoadContext.cancel();
            mLoadContext = null;
        }

        mIsPreparedForPresentation = false;
        mPendingPreparationListeners = null;

        // The internal copy is cleared on the executor, and only if no newer load has installed a
        // different copy in the meantime.
        final LoadState internalState = mInternalState;
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mInternalState == internalState) {
                    mInternalState = null;
                }
            }
        });

        mExternalState.setState(LoadState.State.INITIALIZED);
    }

    /**
     * Deletes the ads container of this issue.
     */
    public void willBeDeleted() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        // Only the ads directory is removed here; state.json and the download and contents
        // directories are left untouched.
        if (mAdManager != null) {
            mAdManager.deleteContainer(getAdsContainerPath());
        }
    }

    /**
     * Permanently invalidate this instance. This must be called at the end of the instance' lifetime.
     */
    public void invalidate() {
        // Calling this again does nothing. Fields read only on the callback side are cleared at
        // once; mIssueID and mInternalState, which executor tasks read, are cleared from a task on
        // the executor. Queued tasks and posted runnables see the volatile flag and return.
        if (mInvalidated) {
            return;
        }

        mInvalidated = true;
        mBasePath = null;
        mAdManager = null;
        mFactory = null;
        mLoadDelegate = null;

        if (mLoadContext != null) {
            mLoadContext.cancel();
            mLoadContext = null;
        }

        mExternalState = null;

        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mIssueID = null;
                mInternalState = null;
            }
        });
    }

    /**
     * Begins a fresh load from INITIALIZED. It records what to fetch and where, moves the external
     * state to DOWNLOADING, and clones it into the internal copy before the context exists,
     * because context callbacks update that copy. A new Handler is bound to the calling thread for
     * every result. If no context can be created, the failure is reported through the delegate.
     */
    public void startDownload(@NonNull URL archiveURL, @NonNull URL metadataURL, int archiveVersion, int metadataVersion,
                              @NonNull String variantName, long archiveDownloadSize, long metadataDownloadSize,
                              @Nullable String archiveSHA1Hash, @Nullable String metadataSHA1Hash, boolean dataNeedsProcessing) {
        this.validateValuesNeededForDownload(archiveURL, metadataURL, archiveVersion, metadataVersion, variantName);

        mCallbackHandler = new Handler();

        mArchiveURL = archiveURL;
        mMetadataURL = metadataURL;
        mVariantName = variantName;
        mDataNeedsProcessing = dataNeedsProcessing;

        mExternalState.setState(LoadState.State.DOWNLOADING);
        mExternalState.setArchiveVersion(archiveVersion);
        mExternalState.setMetadataVersion(metadataVersion);
        mExternalState.setArchiveDownloadSize(archiveDownloadSize);
        mExternalState.setMetadataDownloadSize(metadataDownloadSize);

        // Cloning after the setters means the internal copy starts with the same versions and
        // sizes that saveState will write.
        mInternalState = (LoadState) mExternalState.clone();

        if (this.createLoadContext()) {
            mLoadContext.startDownload(archiveSHA1Hash, metadataSHA1Hash);
        } else {
            this.postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Shared precondition check for starting and resuming downloads. State problems throw
     * IllegalStateException and bad arguments throw IllegalArgumentException. Versions must be at
     * least the Issue minimums, and a version equal to the minimum passes.
     */
    private void validateValuesNeededForDownload(@NonNull URL archiveURL, @NonNull URL metadataURL,
                                                 int archiveVersion, int metadataVersion, @NonNull String variantName) {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            throw new IllegalStateException("Invalidated");
        }

        if (mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        }

        if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }

        if (archiveURL == null) {
            throw new IllegalArgumentException("archiveURL is null");
        }

        if (metadataURL == null) {
            throw new IllegalArgumentException("metadataURL is null");
        }

        if (archiveVersion < Issue.ARCHIVE_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Archive version must be more than minimum archive version");
        }

        if (metadataVersion < Issue.METADATA_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Metadata version must be more than minimum metadata version");
        }

        if (variantName == null) {
            throw new IllegalArgumentException("Variant name is null");
        }
    }

    /**
     * Resumes with the URLs, versions and variant stored earlier, normally by loadMetadata; with
     * none restored, validation throws IllegalArgumentException. The existing done flags and sizes
     * carry over into the new internal copy.
     */
    public void continueDownload(@Nullable String archiveSHA1Hash, @Nullable String metadataSHA1Hash) {
        this.validateValuesNeededForDownload(mArchiveURL, mMetadataURL,
                mExternalState.getArchiveVersion(), mExternalState.getMetadataVersion(), mVariantName);

        mCallbackHandler = new Handler();

        mExternalState.setState(LoadState.State.DOWNLOADING);
        mInternalState = (LoadState) mExternalState.clone();

        if (this.createLoadContext()) {
            mLoadContext.continueDownload(archiveSHA1Hash, metadataSHA1Hash);
        } else {
            this.postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Restarts processing of an issue that is already downloaded, reporting missing stored info as
     * IllegalStateException. continuePreparation also calls this to process the issue again when
     * ads are missing.
     */
    public void continueProcessing() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            throw new IllegalStateException("Invalidated");
        }

        if (mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        }

        if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }

        if (mArchiveURL == null) {
            throw new IllegalStateException("archiveURL is null");
        }

        if (mMetadataURL == null) {
            throw new IllegalStateException("metadataURL is null");
        }

        if (mVariantName == null) {
            throw new IllegalStateException("Variant name is null");
        }

        if (!mExternalState.isDoneDownloading()) {
            throw new IllegalStateException("Download isn't done yet.");
        }

        mCallbackHandler = new Handler();

        // The state is PROCESSING before the context starts, so isLoading is true, and readiness
        // for preparation follows once the mandatory pages are processed.
        mExternalState.setState(LoadState.State.PROCESSING);
        mInternalState = (LoadState) mExternalState.clone();

        if (this.createLoadContext()) {
            mLoadContext.continueProcessing();
        } else {
            this.postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Builds the load context through the factory with the per-version file layout, then attaches
     * the listener that drives all progress. For example, metadata version 3 and archive version 5
     * give metadata-3.xml, partial_issue-3.json, issue-3.json and contents-5 under the base path.
     * Returns false only when the factory returns null; a missing id or base path throws.
     */
    private boolean createLoadContext() {
        if (mIssueID == null) {
            throw new IllegalStateException("IssueID must be set");
        }

        if (mBasePath == null) {
            throw new IllegalStateException("BasePath must be set");
        }

        mLoadContext = mFactory.createIssueLoadContext(mIssueID,
                /* archive */ mArchiveURL, mExternalState.getArchiveDownloadSize(), getLoadState().getArchiveVersion(), mDataNeedsProcessing,
                /* metadata */ mMetadataURL, mExternalState.getMetadataDownloadSize(), getLoadState().getMetadataVersion(), mDataNeedsProcessing,
                /* metadata xml path */ new File(mBasePath, "metadata-" + mExternalState.getMetadataVersion() + ".xml"),
                /* partial issue json path */ new File(mBasePath, "partial_issue-" + mExternalState.getMetadataVersion() + ".json"),
                /* download */ getDownloadPath(),
                /* extraction destination */ getExtractionDirectory(),
                /* ads */ getAdsContainerPath(),
                mCommonBitmapManagerInfoLoadListener);

        if (mLoadContext == null) {
            return false;
        }

        // Each callback first checks that the reporting context is still mLoadContext and the
        // instance is not invalidated, then checks again after every thread hop, because cancel,
        // failure or invalidate can come in between hops.
        mLoadContext.setListener(new IssueLoadContext.Listener() {
            // Created on the first response or progress report and dropped during cleanup, so the
            // measured speed starts over with each load.
            @Nullable SpeedTracker mSpeedTracker;
            // Ends the current load on the main thread. Detaching mLoadContext makes every later
            // callback from it be ignored. Byte counters and progress return to their idle values
            // and the internal copy is discarded, while done flags, versions and sizes are kept.
            private void cleanupDownload() {
                Assertions.assertMainThread();

                mLoadContext = null;

                // Download might be aborted, ensure all of its values are reset.
                mExternalState.setHasDownloadBegun(false);
                mExternalState.setBytesDownloadedBeforeResume(0);
                mExternalState.setTotalBytesDownloaded(0);
                mExternalState.setExpectedTotalBytes(-1);
                mExternalState.setProcessingProgress(0);

                mInternalState = null;
                mSpeedTracker = null;
            }

            @Override
            public void issueLoadContextLoadSucceeded(@NonNull final IssueLoadContext loadContext) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != loadContext || mInvalidated) {
                            return;
                        }

                        mInternalState.setMandatoryPagesProcessed(true);
                        saveState();

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != loadContext || mInvalidated) {
                                    return;
                                }

                                mExternalState.setMandatoryPagesProcessed(true);

                                // PROCESSED is set directly rather than through
                                // updateStateAfterEvent. cleanupDownload then detaches the context
                                // before the delegate is told of success.
                                mExternalState.setState(LoadState.State.PROCESSED);
                                mSpeedTracker = null;

                                cleanupDownload();

                                postLoadSucceeded();
                            }
                        });
                    }
                });
            }

            @Override
            public void issueLoadContextLoadFailed(@NonNull final IssueLoadContext loadContext, @Nullable final Exception error) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return;
                }

                cleanupDownload();

                mExternalState.setState(LoadState.State.INITIALIZED);
                onPreparationEnded(null, error, false);

                postLoadFailed(error);
            }

            @Override
            public void issueLoadContextLoadCancelled(@NonNull IssueLoadContext loadContext) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return;
                }

                postLoadCancelled();
            }

            @Override
            public void issueLoadContextFinishedExtracting(@NonNull final IssueLoadContext loadContext) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != loadContext || mInvalidated) {
                            return;
                        }

                        mInternalState.setDoneExtracting(true);
                        saveState();
                        checkForDeletingDownloadedArchiveFromState(mInternalState);

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != loadContext || mInvalidated) {
                                    return;
                                }

                                mExternalState.setDoneExtracting(true);

                                updateStateAfterEvent(mExternalState);
                            }
                        });
                    }
                });
            }

            @Override
            public void issueLoadContextFinishedProcessing(@NonNull final IssueLoadContext loadContext, @Nullable final Issue loadedIssue, @NonNull final byte[] loadedAsJSONData, final boolean hasUnprocessedAdPages) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != loadContext || mInvalidated) {
                            return;
                        }

                        // AtomicFile commits the new content only on finishWrite; failWrite
                        // discards the partial write and keeps the previous file.
                        AtomicFile tmpIssueFile = new AtomicFile(getIssueJSONFile());

                        FileOutputStream stream = null;
                        try {
                            stream = tmpIssueFile.startWrite();
                            stream.write(loadedAsJSONData);
                            tmpIssueFile.finishWrite(stream);
                        } catch (IOException e) {
                            Log.error("Failed saving issue.json to disk", e);
                            IOUtils.failSilently(tmpIssueFile, stream);
                            tmpIssueFile.failWrite(stream);
                            // Reports the failure on the callback handler with the same context,
                            // and skips saving the processing flags.
                            final Exception loadError = new Exception(e);
                            mCallbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    issueLoadContextLoadFailed(loadContext, loadError);
                                }
                            });
                            return;
                        }

                        // A finished processing pass also means the mandatory pages are processed.
                        mInternalState.setMandatoryPagesProcessed(true);
                        mInternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                        mInternalState.setDoneProcessing(true);
                        saveState();

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != loadContext || mInvalidated) {
                                    return;
                                }

                                mExternalState.setMandatoryPagesProcessed(true);
                                mExternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                                mExternalState.setDoneProcessing(true);

                                // If an Issue was already handed over through
                                // issueLoadContextIssueReadyToBeOpened, the context must report
                                // that same instance; a different one throws on the main thread.
                                if (mIssue != null && mIssue != loadedIssue) {
                                    throw new IllegalStateException("Issue instances don't match");
                                }

                                // With download and extraction already done, this gives PROCESSED.
                                updateStateAfterEvent(mExternalState);
                            }
                        });
                    }
                });
            }

            @Override
            public void issueLoadContextStartedDownload(@NonNull final IssueLoadContext loadContext) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != loadContext || mInvalidated) {
                            return;
                        }

                        mInternalState.setHasDownloadBegun(true);

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != loadContext || mInvalidated) {
                                    return;
                                }

                                mExternalState.setHasDownloadBegun(true);

                                postStartedDownload();
                            }
                        });
                    }
                });
            }

            @Override
            public void issueLoadContextDownloadComplete(@NonNull final IssueLoadContext loadContext) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != loadContext || mInvalidated) {
                            return;
                        }

                        mInternalState.setDoneDownloading(true);
                        saveState();
                        checkForDeletingDownloadedArchiveFromState(mInternalState);

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != loadContext || mInvalidated) {
                                    return;
                                }

                                mExternalState.setDoneDownloading(true);

                                updateStateAfterEvent(mExternalState);
                                postDownloadCompleted();
                            }
                        });
                    }
                });
            }

            @Nullable
            @Override
            public DataProcessor issueLoadContextDataProcessor(@NonNull IssueLoadContext loadContext, boolean dataNeedsProcessing) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return null;
                }

                LoadDelegate delegate = mLoadDelegate;
                if (delegate != null) {
                    return delegate.dataProcessorForLibraryIssue(LibraryIssue.this, dataNeedsProcessing);
                } else {
                    return null;
                }
            }

            @Override
            public void issueLoadContextReceivedResponse(@NonNull IssueLoadContext loadContext, boolean continueRequest, long bytesDownloadedBeforeResume) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return;
                }

                if (mSpeedTracker == null) {
                    mSpeedTracker = new SpeedTracker();
                }
                mExternalState.setBytesDownloadedBeforeResume(bytesDownloadedBeforeResume);

                postDownloadReceivedResponse(continueRequest, bytesDownloadedBeforeResume);
            }

            @Override
            public void issueLoadContextReceivedRequiredArchiveDownloadSize(@NonNull final IssueLoadContext loadContext, final long requiredArchiveDownloadSize) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != loadContext || mInvalidated) {
                            return;
                        }

                        if (mInternalState.getArchiveDownloadSize() <= 0) {
                            mInternalState.setArchiveDownloadSize(requiredArchiveDownloadSize);
                        }
                        if (mInternalState.getExpectedTotalBytes() <= 0) {
                            mInternalState.setExpectedTotalBytes(mInternalState.getArchiveDownloadSize());
                        }

                        saveState();

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != loadContext || mInvalidated) {
                                    return;
                                }

                                if (mExternalState.getArchiveDownloadSize() <= 0) {
                                    mExternalState.setArchiveDownloadSize(requiredArchiveDownloadSize);
                                }
                                if (mExternalState.getExpectedTotalBytes() <= 0) {
                                    mExternalState.setExpectedTotalBytes(mExternalState.getArchiveDownloadSize());
                                }

                                postDownloadReceivedRequiredArchieDownloadSize(requiredArchiveDownloadSize);
                            }
                        });
                    }
                });
            }

            @Override
            public void issueLoadContextProgressedDownload(@NonNull final IssueLoadContext loadContext, final long totalBytesDownloadedForCurrentDownloadOperation, final long expectedTotalBytesForCurrentDownloadOperation) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != loadContext || mInvalidated) {
                            return;
                        }

                        // Only save state when the expected total size changes.
                        if (expectedTotalBytesForCurrentDownloadOperation > 0 && expectedTotalBytesForCurrentDownloadOperation != mInternalState.getExpectedTotalBytes()) {
                            mInternalState.setExpectedTotalBytes(expectedTotalBytesForCurrentDownloadOperation);
                            saveState();
                        }

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != loadContext || mInvalidated) {
                                    return;
                                }

                                if (totalBytesDownloadedForCurrentDownloadOperation > 0) {
                                    if (mSpeedTracker == null) {
                                        mSpeedTracker = new SpeedTracker();
                                    }
                                    mSpeedTracker.addCurrentByteCount(totalBytesDownloadedForCurrentDownloadOperation);
                                }

                                float downloadSpeed = (mSpeedTracker != null) ? (float) mSpeedTracker.getCurrentSpeed() : -1;
                                mExternalState.setCurrentDownloadSpeed(downloadSpeed);

                                mExternalState.setTotalBytesDownloaded(totalBytesDownloadedForCurrentDownloadOperation);

                                if (expectedTotalBytesForCurrentDownloadOperation > 0) {
                                    mExternalState.setExpectedTotalBytes(expectedTotalBytesForCurrentDownloadOperation);
                                }

                                postDownloadProgressed(totalBytesDownloadedForCurrentDownloadOperation, expectedTotalBytesForCurrentDownloadOperation);
                            }
                        });
                    }
                });
            }

            @Override
            public void issueLoadContextMetadataDownloaded(@NonNull IssueLoadContext loadContext) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return;
                }
            }

            @Override
            public void issueLoadContextProgressedProcessing(@NonNull final IssueLoadContext loadContext, final float progress) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != loadContext || mInvalidated) {
                            return;
                        }

                        mInternalState.setProcessingProgress(progress);

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != loadContext || mInvalidated) {
                                    return;
                                }

                                mExternalState.setProcessingProgress(progress);
                            }
                        });
                    }
                });
            }

            @Override
            public void issueLoadContextIssueReadyToBeOpened(@NonNull final IssueLoadContext loadContext, @NonNull final Issue issue) {
                if (mLoadContext != loadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != loadContext || mInvalidated) {
                            return;
                        }

                        mInternalState.setMandatoryPagesProcessed(true);
                        saveState();

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != loadContext || mInvalidated) {
                                    return;
                                }

                                mExternalState.setMandatoryPagesProcessed(true);

                                mIssue = issue;

                                if (mIssue.isM2017Variant() && mCommonBitmapManagerInfoLoadListener != null) {
                                    mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
                                }

                                if (mPendingPreparationListeners != null) {
                                    // A PreparationListener was set, continue preparation.
                                    onPreparationEnded(mIssue, null, true);
                                } else {
                                    postIssueReadyForPreparation();
                                }
                            }
                        });
                    }
                });
            }
        });

        return true;
    }

    @NonNull
    private File getStateFile() {
        // The saved progress file read by loadMetadata and written by saveState.
        return new File(mBasePath, "state.json");
    }

    @NonNull
    private File getDownloadPath() {
        // Holds the downloaded archive until both download and extraction are done.
        return new File(mBasePath, "download");
    }

    @Nullable
    private File getExtractionDirectory() {
        // Returns null after invalidate or while the archive version is not positive; for example,
        // version 5 gives contents-5.
        if (mBasePath != null && mExternalState.getArchiveVersion() > 0) {
            return new File(mBasePath, "contents" + ("-" + mExternalState.getArchiveVersion()));
        }
        return null;
    }

    @NonNull
    private File getIssueJSONFile() {
        // Named by the metadata version, so version 3 gives issue-3.json. It reads the external
        // state even when called from executor tasks.
        return new File(mBasePath, "issue" + ("-" + mExternalState.getMetadataVersion()) + ".json");
    }

    @NonNull
    private File getAdsContainerPath() {
        return new File(mBasePath, "ads");
    }

    /**
     * Fills the identity fields and the external state from the saved JSON. A missing key throws
     * JSONException and a malformed URL throws MalformedURLException. A format version other than
     * the current one, or versions below the minimums, throw IllegalArgumentException.
     * loadMetadata turns any of these into a returned error. Fields assigned before a failure keep
     * their new values.
     */
    private void loadState(@NonNull JSONObject object) throws JSONException, MalformedURLException {
        int issueFileFormatVersion = object.getInt("issueFileFormatVersion");
        if (issueFileFormatVersion != Issue.CURRENT_FILE_FORMAT_VERSION) {
            throw new IllegalArgumentException("Wrong issue file format version");
        }

        mIssueID = object.getString("issueID");
        mArchiveURL = new URL(object.getString("archiveURL"));
        mMetadataURL = new URL(object.getString("metadataURL"));
        mVariantName = object.getString("variantName");
        mDataNeedsProcessing = object.getBoolean("dataNeedsProcessing");

        mExternalState.setMetadataVersion(object.getInt("metadataVersion"));
        mExternalState.setArchiveVersion(object.getInt("archiveVersion"));
        mExternalState.setMetadataDownloadSize(object.getLong("metadataDownloadSize"));
        mExternalState.setArchiveDownloadSize(object.getLong("archiveDownloadSize"));
        mExternalState.setDoneDownloading(object.getBoolean("isDoneDownloading"));
        mExternalState.setDoneExtracting(object.getBoolean("isDoneExtracting"));
        mExternalState.setDoneProcessing(object.getBoolean("isDoneProcessing"));
        mExternalState.setExpectedTotalBytes(object.getInt("expectedTotalBytes"));
        mExternalState.setHasUnprocessedAdPages(object.getBoolean("hasUnprocessedAdPages"));

        if (mIssueID == null || mVariantName == null || mExternalState.getMetadataVersion() < Issue.METADATA_VERSION_MINIMUM || mExternalState.getArchiveVersion() < Issue.ARCHIVE_VERSION_MINIMUM) {
            Log.error("Invalid state JSON '" + object + "'.");
            throw new IllegalArgumentException("Invalid state JSON is missing/has invalid params");
        }
    }

    /**
     * Called with the internal copy on the executor after download and extraction events, and with
     * the external state by loadMetadata, so the directory is deleted after whichever of the two
     * flags is set last.
     */
    private void checkForDeletingDownloadedArchiveFromState(@NonNull LoadState currentState) {
        // Once the download is done and the archive extracted, the download path is no longer needed.
        if (currentState.isDoneDownloading() && currentState.isDoneExtracting()) {

            Log.info("Deleting download path '" + getDownloadPath() + "'.");

            Helpers.deleteDirectory(getDownloadPath());
        }
    }

    @NonNull
    private JSONObject stateJSONRepresentation() throws JSONException {
        JSONObject stateData = new JSONObject();

        stateData.put("issueID", mIssueID);
        stateData.put("archiveURL", mArchiveURL.toString());
        stateData.put("metadataURL", mMetadataURL.toString());
        stateData.put("variantName", mVariantName);
        stateData.put("issueFileFormatVersion", Issue.CURRENT_FILE_FORMAT_VERSION);
        stateData.put("dataNeedsProcessing", mDataNeedsProcessing);

        stateData.put("metadataVersion", mInternalState.getMetadataVersion());
        stateData.put("archiveVersion", mInternalState.getArchiveVersion());
        stateData.put("metadataDownloadSize", mInternalState.getMetadataDownloadSize());
        stateData.put("archiveDownloadSize", mInternalState.getArchiveDownloadSize());
        stateData.put("isDoneDownloading", mInternalState.isDoneDownloading());
        stateData.put("isDoneExtracting", mInternalState.isDoneExtracting());
        stateData.put("isDoneProcessing", mInternalState.isDoneProcessing());
        stateData.put("expectedTotalBytes", mInternalState.getExpectedTotalBytes());
        stateData.put("hasUnprocessedAdPages", mInternalState.hasUnprocessedAdPages());

        return stateData;
    }

    /**
     * Runs on the executor. Any exception is logged and swallowed, so a load goes on even when
     * state.json could not be written.
     */
    private void saveState() {
        try {
            JSONObject stateDataJSON = stateJSONRepresentation();

            String stateDataString = stateDataJSON.toString();

            AtomicFile currentStateFile = new AtomicFile(getStateFile());

            FileOutputStream fos = currentStateFile.startWrite();
            try {
                byte[] buffer = stateDataString.getBytes();
                fos.write(buffer);

                currentStateFile.finishWrite(fos);
            } catch (IOException e) {
                // failWrite puts the previous state.json back before the exception is rethrown to
                // the outer catch.
                currentStateFile.failWrite(fos);
                throw e;
            }
        } catch (Exception e) {
            Log.error("Saving state failed", e);
        }
    }

    /**
     * Each post method drops the event once invalidated and does nothing when no delegate is set.
     */
    private void postLoadSucceeded() {
        if (mInvalidated) {
            return;
        }

        Log.info("Issue load succeeded.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadSucceeded(this);
        }
    }

    private void postLoadFailed(@Nullable Exception error) {
        if (mInvalidated) {
            return;
        }

        Log.error("Issue load failed with error '" + error + "'.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadFailed(this, error);
        }
    }

    private void postStartedDownload() {
        if (mInvalidated) {
            return;
        }

        Log.info("Issue download began.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueStartedDownload(this);
        }
    }

    private void postDownloadCompleted() {
        if (mInvalidated) {
            return;
        }

        Log.info("Download complete.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueDownloadCompleted(this);
        }
    }

    private void postLoadCancelled() {
        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadCancelled(this);
        }
    }

    private void postDownloadReceivedResponse(final boolean continueRequest, final long bytesDownloadedBeforeResume) {
        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueReceivedResponse(this, continueRequest, bytesDownloadedBeforeResume);
        }
    }

    private void postDownloadReceivedRequiredArchieDownloadSize(long archiveDownloadSize) {
        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueReceivedRequiredArchiveDownloadSize(this, archiveDownloadSize);
        }
    }

    private void postDownloadProgressed(long totalBytesDownloadedForCurrentDownloadOperation, long expectedTotalBytesForCurrentDownloadOperation) {
        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueDownloadProgressed(this, totalBytesDownloadedForCurrentDownloadOperation, expectedTotalBytesForCurrentDownloadOperation);
        }
    }

    private void postIssueReadyForPreparation() {
        if (mInvalidated) {
            return;
        }

        // Logs when the readiness check fails but still notifies the delegate.
        if (!this.isReadyToBePreparedForPresentation()) {
            Log.error("Posting libraryIssueReadyForPresentationPreparation when not actually ready.");
        }

        Log.info("Issue ready for presentation.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueReadyForPresentationPreparation(this);
        }
    }

    @Override
    public String toString() {
        // Prints every field except the view model, the zoom factor and the bitmap listener.
        return "LibraryIssue{" +
                "mIssueID='" + mIssueID + '\'' +
                ", mBasePath=" + mBasePath +
                ", mAdManager=" + mAdManager +
                ", mFactory=" + mFactory +
                ", mFileSystemExecutor=" + mFileSystemExecutor +
                ", mInvalidated=" + mInvalidated +
                ", mLoadDelegate=" + mLoadDelegate +
                ", mExternalState=" + mExternalState +
                ", mInternalState=" + mInternalState +
                ", mIssue=" + mIssue +
                ", mCallbackHandler=" + mCallbackHandler +
                ", mLoadContext=" + mLoadContext +
                ", mArchiveURL=" + mArchiveURL +
                ", mMetadataURL=" + mMetadataURL +
                ", mVariantName='" + mVariantName + '\'' +
                ", mDataNeedsProcessing=" + mDataNeedsProcessing +
                ", mIsPreparedForPresentation=" + mIsPreparedForPresentation +
                ", mPendingPreparationListeners=" + mPendingPreparationListeners +
                '}';
    }

    /**
     * Keeps information about the processing/download state to decide the next action user can take, i.e. isDownloadStartable,
     * isDownloadContinuable, isProcessingContinuable.
     */
    public static class LoadState {
        /**
         * The coarse phase of a load; the done flags below carry the details, and
         * updateStateAfterEvent and loadMetadata derive this value from them.
         */
        protected enum State {
            INVALID,
            INITIALIZED,
            DOWNLOADING,
            PROCESSING,
            PROCESSED,
        }

        @NonNull private State mState;
        private int mMetadataVersion;
        private int mArchiveVersion;

        // archive is downloaded only if both isDoneDownloading and isDoneExtracting are true
        private boolean mIsDoneDownloading; // archive and metadata
        private boolean mIsDoneExtracting; // archive
        private boolean mIsDoneProcessing; // metadata
        /**
         * The value last reported by the load context; it is not saved, and cleanup resets it to
         * 0.
         */
        private float mProcessingProgress;

        // mState might be initialized even if the download has not started
        private boolean mHasDownloadBegun;
        /**
         * A value of -1 means unknown, as it is before the first progress report or while no speed
         * tracker exists.
         */
        private float mCurrentDownloadSpeed;
        /**
         * The offset a resumed request starts from, as the response reports it; cleanup resets it
         * to 0.
         */
        private long mBytesDownloadedBeforeResume;
        private long mTotalBytesDownloaded;
        /**
         * Cleanup sets this to -1. A value of zero or less is treated as unknown when the required
         * archive size arrives.
         */
        private long mExpectedTotalBytes;

        private long mArchiveDownloadSize;
        private long mMetadataDownloadSize;

        /**
         * Allows preparation to start while the state is still PROCESSING.
         */
        private boolean mAreMandatoryPagesProcessed;
        /**
         * Lets isProcessingContinuable treat an issue flagged done processing as still needing
         * work.
         */
        private boolean mHasUnprocessedAdPages;

        /**
         * A field-by-field copy without super.clone that gives the executor an independent object.
         * A new field must be added here too, or the internal copy starts with its default value.
         */
        @Override
        protected Object clone() {
            LoadState baseState = new LoadState();
            baseState.mState = this.mState;
            baseState.mMetadataVersion = this.mMetadataVersion;
            baseState.mArchiveVersion = this.mArchiveVersion;
            baseState.mIsDoneDownloading = this.mIsDoneDownloading;
            baseState.mIsDoneExtracting = this.mIsDoneExtracting;
            baseState.mIsDoneProcessing = this.mIsDoneProcessing;
            baseState.mProcessingProgress = this.mProcessingProgress;
            baseState.mHasDownloadBegun = this.mHasDownloadBegun;
            baseState.mBytesDownloadedBeforeResume = this.mBytesDownloadedBeforeResume;
            baseState.mTotalBytesDownloaded = this.mTotalBytesDownloaded;
            baseState.mExpectedTotalBytes = this.mExpectedTotalBytes;
            baseState.mArchiveDownloadSize = this.mArchiveDownloadSize;
            baseState.mMetadataDownloadSize = this.mMetadataDownloadSize;
            baseState.mAreMandatoryPagesProcessed = this.mAreMandatoryPagesProcessed;
            baseState.mHasUnprocessedAdPages = this.mHasUnprocessedAdPages;
            baseState.mCurrentDownloadSpeed = this.mCurrentDownloadSpeed;

            return baseState;
        }

        @NonNull
        protected State getState() {
            return mState;
        }

        /**
         * The setters are package-private, so code outside this package can read a state but not
         * change it.
         */
        void setState(@NonNull State state) {
            mState = state;
        }

        public int getMetadataVersion() {
            return mMetadataVersion;
        }

        void setMetadataVersion(int metadataVersion) {
            mMetadataVersion = metadataVersion;
        }

        public int getArchiveVersion() {
            return mArchiveVersion;
        }

        void setArchiveVersion(int archiveVersion) {
            mArchiveVersion = archiveVersion;
        }

        public boolean isDoneDownloading() {
            return mIsDoneDownloading;
        }

        void setDoneDownloading(boolean doneDownloading) {
            mIsDoneDownloading = doneDownloading;
        }

        public boolean isDoneExtracting() {
            return mIsDoneExtracting;
        }

        void setDoneExtracting(boolean doneExtracting) {
            mIsDoneExtracting = doneExtracting;
        }

        public boolean isDoneProcessing() {
            return mIsDoneProcessing;
        }

        void setDoneProcessing(boolean doneProcessing) {
            mIsDoneProcessing = doneProcessing;
        }

        public float getProcessingProgress() {
            return mProcessingProgress;
        }

        void setProcessingProgress(float processingProgress) {
            mProcessingProgress = processingProgress;
        }

        public boolean hasDownloadBegun() {
            return mHasDownloadBegun;
        }

        void setHasDownloadBegun(boolean hasDownloadBegun) {
            mHasDownloadBegun = hasDownloadBegun;
        }

        public long getBytesDownloadedBeforeResume() {
            return mBytesDownloadedBeforeResume;
        }

        void setBytesDownloadedBeforeResume(long bytesDownloadedBeforeResume) {
            mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume;
        }

        public long getTotalBytesDownloaded() {
            return mTotalBytesDownloaded;
        }

        void setTotalBytesDownloaded(long totalBytesDownloaded) {
            mTotalBytesDownloaded = totalBytesDownloaded;
        }

        public long getExpectedTotalBytes() {
            return mExpectedTotalBytes;
        }

        void setExpectedTotalBytes(long expectedTotalBytes) {
            mExpectedTotalBytes = expectedTotalBytes;
        }

        public long getArchiveDownloadSize() {
            return mArchiveDownloadSize;
        }

        void setArchiveDownloadSize(long archiveDownloadSize) {
            mArchiveDownloadSize = archiveDownloadSize;
        }

        public long getMetadataDownloadSize() {
            return mMetadataDownloadSize;
        }

        void setMetadataDownloadSize(long metadataDownloadSize) {
            mMetadataDownloadSize = metadataDownloadSize;
        }

        boolean areMandatoryPagesProcessed() {
            return mAreMandatoryPagesProcessed;
        }

        void setMandatoryPagesProcessed(boolean areMandatoryPagesProcessed) {
            mAreMandatoryPagesProcessed = areMandatoryPagesProcessed;
        }

        boolean hasUnprocessedAdPages() {
            return mHasUnprocessedAdPages;
        }

        void setHasUnprocessedAdPages(boolean hasUnprocessedAdPages) {
            mHasUnprocessedAdPages = hasUnprocessedAdPages;
        }

        public float getCurrentDownloadSpeed() {
            return mCurrentDownloadSpeed;
        }

        void setCurrentDownloadSpeed(float currentDownloadSpeed) {
            mCurrentDownloadSpeed = currentDownloadSpeed;
        }

        @Override
        public String toString() {
            return "LoadState{" +
                    "mState=" + mState +
                    ", mMetadataVersion=" + mMetadataVersion +
                    ", mArchiveVersion=" + mArchiveVersion +
                    ", mIsDoneDownloading=" + mIsDoneDownloading +
                    ", mIsDoneExtracting=" + mIsDoneExtracting +
                    ", mIsDoneProcessing=" + mIsDoneProcessing +
                    ", mProcessingProgress=" + mProcessingProgress +
                    ", mHasDownloadBegun=" + mHasDownloadBegun +
                    ", mBytesDownloadedBeforeResume=" + mBytesDownloadedBeforeResume +
                    ", mTotalBytesDownloaded=" + mTotalBytesDownloaded +
                    ", mExpectedTotalBytes=" + mExpectedTotalBytes +
                    ", mArchiveDownloadSize=" + mArchiveDownloadSize +
                    ", mMetadataDownloadSize=" + mMetadataDownloadSize +
                    ", mAreMandatoryPagesProcessed=" + mAreMandatoryPagesProcessed +
                    ", mHasUnprocessedAdPages=" + mHasUnprocessedAdPages +
                    ", mCurrentDownloadSpeed=" + mCurrentDownloadSpeed +
                    '}';
        }
    }
}
