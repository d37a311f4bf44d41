/*
 * Work is split across two threads. Every step that touches the issue, the set of arrived files or
 * the list of unprocessed orientations runs on one single-thread executor, in the order the calls
 * were made. Listener calls, ad loading and the finish check run on the main looper. Files
 * reported before the JSON has loaded are only recorded, and are processed once the issue exists.
 * Success needs three things: the issue is ready to be opened, the ads are finished, and the
 * executor finds all files added and no orientation left. After cancel, queued executor tasks are
 * dropped and posted listener calls are skipped.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.AdInfo;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Turns the partial issue JSON into a processed issue while its archive is being extracted: as the
 * files of a page orientation arrive, the orientation gets its links, its thumbnails and its large
 * image marked processed. The issue's ads are loaded into the ads directory meanwhile. Call
 * setListener, then beginProcessing, addedFileWithRelativePath and allFilesAdded on the main
 * thread; the listener is called there too.
 */
public class IssueProcessor {

    public interface Listener {
        /**
         * issueJSON is the processed issue serialized to bytes; hasUnprocessedAdPages is the ad
         * loader's report of whether any ad failed.
         */
        void onIssueProcessorSuccess(IssueProcessor processor, Issue issue, byte[] issueJSON, boolean hasUnprocessedAdPages);

        void onIssueProcessorFailure(IssueProcessor processor, Exception exception);

        void onIssueProcessorProcessingProgress(IssueProcessor processor, float progress);

        /**
         * Comes when every non-ad orientation has been processed, and can come before the ads are
         * done.
         */
        void onIssueReadyToBeOpened(IssueProcessor processor, Issue issue);

        void onIssueProcessorAdDownloadProgress(IssueProcessor processor, long adBytesDownloaded, long adBytesExpected);

        void onIssueProcessorAdDownloadFinish(IssueProcessor processor);
    }

    private final AdManager mAdManager;
    private final File mPartialIssueJSONPath;
    private final File mExtractionDirectory;
    private final File mAdsDirectory;
    private final RuleEngine mRuleEngine;
    private final CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private Listener mListener;
    /**
     * Read on both the executor and the main thread, so it is volatile.
     */
    private volatile boolean mCancelled;
    private boolean mHasBegunProcessing;
    private boolean mAllFilesAdded;
    /**
     * mAdsFinished, mHasUnprocessedAdPages and mReadyToBeOpened are written on the main thread,
     * where checkFinishing reads them.
     */
    private boolean mAdsFinished;
    private boolean mHasUnprocessedAdPages;
    private boolean mReadyToBeOpened;
    /**
     * Set on the executor when success is queued or page processing fails; it stops later passes
     * and a second success report.
     */
    private boolean mFinished;
    private AdLoader mAdLoader;

    // Touched only on mExecutor.
    private Issue mIssue;
    private final HashSet<String> mAddedFiles = new HashSet<>();
    private final ArrayList<PageOrientation> mUnprocessedOrientations = new ArrayList<>();
    /**
     * Number of non-ad orientations when the issue loaded; the divisor for progress.
     */
    private int mOrientationCount;

    public IssueProcessor(AdManager adManager, File partialIssueJSONPath, File extractionDirectory, File adsDirectory,
                          RuleEngine ruleEngine, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        mAdManager = adManager;
        mPartialIssueJSONPath = partialIssueJSONPath;
        mExtractionDirectory = extractionDirectory;
        mAdsDirectory = adsDirectory;
        mRuleEngine = ruleEngine;
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean hasBegunProcessing() {
        return mHasBegunProcessing;
    }

    /**
     * Loads the partial issue JSON, starts loading the ads and processes the files added so far.
     */
    public void beginProcessing() {
        Assertions.assertMainThread();
        // A second call would load the issue again and add its orientations to the list a second
        // time.
        if (mHasBegunProcessing) {
            throw new IllegalStateException("Processing has already begun");
        }
        mHasBegunProcessing = true;

        execute(new Runnable() {
            @Override
            public void run() {
                final Issue issue;
                try {
                    issue = Issue.loadIssue(mPartialIssueJSONPath);
                } catch (Exception e) {
                    Log.error("Loading partial issue JSON failed: " + mPartialIssueJSONPath, e);
                    postFailure(new Exception(e));
                    return;
                }
                issue.setIssueBasePath(mExtractionDirectory);
                issue.setAdsContainerPath(mAdsDirectory);
                if (issue.isM2017Variant() && mCommonBitmapManagerInfoLoadListener != null) {
                    mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(issue);
                }
                // Pages with an ad ID are left out, so they neither hold back readiness nor count
                // toward progress.
                for (Page page : issue.getPages()) {
                    if (page.getAdID() == null) {
                        mUnprocessedOrientations.addAll(page.getPageOrientations());
                    }
                }
                mOrientationCount = mUnprocessedOrientations.size();
                mIssue = issue;

                mRuleEngine.processingBegan(issue.getID());
                // The ads start on the main thread, where cancel reads mAdLoader; the cancelled
                // check covers a cancel made while the JSON was loading.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mCancelled) {
                            startLoadingAds(issue);
                        }
                    }
                });
                // Picks up files whose addedFileWithRelativePath tasks ran before the issue had
                // loaded.
                processArrivedFiles();
            }
        });
    }

    public void addedFileWithRelativePath(final String relativePath) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Recorded even while mIssue is still null, so a file that arrives early is not
                // lost.
                mAddedFiles.add(relativePath);
                processArrivedFiles();
            }
        });
    }

    /**
     * Every file of the archive is in the extraction directory from now on.
     */
    public void allFilesAdded() {
        execute(new Runnable() {
            @Override
            public void run() {
                mAllFilesAdded = true;
                processArrivedFiles();
            }
        });
    }

    public void cancel() {
        // shutdownNow drops queued executor tasks and interrupts the running one; the volatile
        // flag makes running and posted tasks return early.
        mCancelled = true;
        mExecutor.shutdownNow();
        if (mAdLoader != null) {
            mAdLoader.cancel();
            mAdLoader = null;
        }
    }

    private boolean hasArrived(String relativePath) {
        // A null path counts as arrived, and after allFilesAdded every path does, so the remaining
        // orientations are all processed on that pass.
        return relativePath == null || mAllFilesAdded || mAddedFiles.contains(relativePath);
    }

    /**
     * A missing reference needs no files; otherwise every auxiliary file, the image file and the
     * content data file must have arrived.
     */
    private boolean haveAllFilesArrived(PageFileReference reference) {
        if (reference == null) {
            return true;
        }
        for (String path : reference.getAuxiliaryFilePaths()) {
            if (!hasArrived(path)) {
                return false;
            }
        }
        return hasArrived(reference.getFilePath()) && hasArrived(reference.getContentDataPath());
    }

    // Runs on mExecutor.
    private void processArrivedFiles() {
        if (mCancelled || mIssue == null || mFinished) {
            return;
        }
        // Number processed before this pass, so progress is reported only when this pass changed
        // it.
        int processedBefore = mOrientationCount - mUnprocessedOrientations.size();
        try {
            for (int i = 0; i < mUnprocessedOrientations.size(); i++) {
                PageOrientation orientation = mUnprocessedOrientations.get(i);
                if (haveAllFilesArrived(orientation.getPageFileReference())) {
                    processPageOrientation(orientation);
                    // Removing at i shifts the next orientation into slot i, so i steps back to
                    // examine it.
                    mUnprocessedOrientations.remove(i);
                    i--;
                }
            }
        } catch (Exception e) {
            // Any exception ends processing: mFinished blocks later passes, and the listener gets
            // the failure.
            Log.error("Processing page failed", e);
            mFinished = true;
            postFailure(e);
            return;
        }

        // For example, 10 orientations with 4 left gives 0.6; an issue with no non-ad pages
        // reports 1.
        final float progress = mOrientationCount > 0 ? (mOrientationCount - mUnprocessedOrientations.size()) / (float) mOrientationCount : 1f;
        if (mOrientationCount - mUnprocessedOrientations.size() != processedBefore) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onIssueProcessorProcessingProgress(IssueProcessor.this, progress);
                }
            });
        }

        // Every pass after the end posts this, so it can run more than once; checkFinishing waits
        // for readiness and the ads, and its executor step returns once mFinished is set.
        if (mAllFilesAdded && mUnprocessedOrientations.isEmpty()) {
            post(new Runnable() {
                @Override
                public void run() {
                    checkFinishing();
                }
            });
        }
        // The issue's mandatory-pages flag makes this run once, because later passes find it
        // already set.
        if (mUnprocessedOrientations.isEmpty() && !mIssue.areMandatoryPagesProcessed()) {
            mIssue.setMandatoryPagesProcessed(true);
            mRuleEngine.mandatoryPagesProcessed(mIssue.getID());
            final Issue issue = mIssue;
            post(new Runnable() {
                @Override
                public void run() {
                    // Set on the main thread before checkFinishing, since the ads may already be
                    // done.
                    mReadyToBeOpened = true;
                    mListener.onIssueReadyToBeOpened(IssueProcessor.this, issue);
                    checkFinishing();
                }
            });
        }
    }

    /**
     * Thumbnails point at the page's own image file, in the grid sizes the spread asks for.
     */
    private void processPageOrientation(PageOrientation orientation) {
        PageFileReference reference = orientation.getPageFileReference();
        String contentDataPath = reference != null ? reference.getContentDataPath() : null;
        // Links are loaded only when the orientation has content data.
        if (contentDataPath != null) {
            orientation.setLinks(new ContentDataLoader().loadContentDataLinks(new File(mExtractionDirectory, contentDataPath)));
        }

        if (reference != null && reference.getFilePath() != null) {
            Page page = orientation.getPage();
            ArrayList<Size> sizes = page.getSpread().allImageSizes(page, orientation.getOrientation());
            ArrayList<Thumbnail> thumbnails = new ArrayList<>();
            // The first size from allImageSizes is skipped; each further size gets a thumbnail
            // that reuses the page's own file, so 3 sizes give 2 thumbnails.
            for (Size size : sizes.subList(1, sizes.size())) {
                PageFileReference thumbnailReference = new PageFileReference();
                thumbnailReference.setFilePath(reference.getFilePath());
                thumbnailReference.setType(reference.getType());
                Thumbnail thumbnail = new Thumbnail();
                thumbnail.setFileReference(thumbnailReference);
                thumbnail.setSize(size);
                thumbnails.add(thumbnail);
            }
            orientation.setThumbnails(thumbnails);
            orientation.setThumbnailsProcessed(true);
        }
        // Marked processed even without a reference or an image file, so such an orientation still
        // counts as done.
        orientation.setLargeImageProcessed(true);
    }

    private void startLoadingAds(Issue issue) {
        // Created on the main thread, where cancel also reads and clears mAdLoader.
        mAdLoader = new AdLoader(mAdManager);
        mAdLoader.prepareForLoadingAds(mAdsDirectory);
        for (String identifier : issue.getAdIdentifiers()) {
            AdInfo adInfo = issue.getAdInfo(identifier);
            mAdLoader.queueAd(identifier, adInfo.getPackageURL(), adInfo.getByteSize());
        }
        // The listener is attached after queueing and before startLoading.
        mAdLoader.setListener(new AdLoader.Listener() {
            @Override
            public void onAdLoaded(AdLoader loader, String identifier) {
            }

            @Override
            public void onAdLoadFailed(AdLoader loader, String identifier) {
                Log.warn("Ad failed to load: " + identifier);
            }

            @Override
            public void onDownloadProgress(AdLoader loader, long downloadedBytes, long totalBytes) {
                mListener.onIssueProcessorAdDownloadProgress(IssueProcessor.this, downloadedBytes, totalBytes);
            }

            @Override
            public void onFinished(AdLoader loader, boolean anyFailures) {
                mAdsFinished = true;
                // This failure flag is passed on as hasUnprocessedAdPages in the success report.
                mHasUnprocessedAdPages = anyFailures;
                mListener.onIssueProcessorAdDownloadFinish(IssueProcessor.this);
                checkFinishing();
            }
        });
        mAdLoader.startLoading();
    }

    /**
     * Main thread. Once every file has been added, every page processed and the ads are done, the
     * issue is serialized into the JSON handed to the listener.
     */
    private void checkFinishing() {
        if (mCancelled || !mReadyToBeOpened || !mAdsFinished) {
            return;
        }
        // The main-thread values are copied into finals, so the executor task uses them as they
        // were when this check passed.
        final Issue issue = mIssue;
        final boolean hasUnprocessedAdPages = mHasUnprocessedAdPages;
        execute(new Runnable() {
            @Override
            public void run() {
                // The executor checks its own state again, because this task can be queued more
                // than once; mFinished lets only the first one serialize.
                if (mFinished || !mAllFilesAdded || !mUnprocessedOrientations.isEmpty()) {
                    return;
                }
                final byte[] issueJSON;
                try {
                    // String.getBytes uses the platform default charset, which is UTF-8 on
                    // Android.
                    issueJSON = issue.jsonRepresentation().toString().getBytes();
                } catch (Exception e) {
                    Log.error("Serializing processed issue failed", e);
                    postFailure(e);
                    return;
                }
                // Set before posting, so any queued copy of this task returns.
                mFinished = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onIssueProcessorSuccess(IssueProcessor.this, issue, issueJSON, hasUnprocessedAdPages);
                        // After shutdown, execute queues nothing new because it checks isShutdown.
                        mExecutor.shutdown();
                    }
                });
            }
        });
    }

    private void execute(Runnable runnable) {
        // Tasks asked for after cancel or after success are dropped silently.
        if (!mCancelled && !mExecutor.isShutdown()) {
            mExecutor.execute(runnable);
        }
    }

    private void postFailure(final Exception e) {
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onIssueProcessorFailure(IssueProcessor.this, e);
            }
        });
    }

    private void post(final Runnable runnable) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again when the runnable runs, so a cancel between posting and running
                // suppresses the call, as does a missing listener.
                if (!mCancelled && mListener != null) {
                    runnable.run();
                }
            }
        });
    }
}
