/*
 * Tracks a set of ad packages through an AdManager into one container directory and reports per-ad
 * results, aggregated byte progress and a final finished event to a single Listener. The caller
 * calls prepareForLoadingAds, then queueAd for each ad and setListener, and then startLoading on
 * the main thread. startLoading registers a persistent AdManager listener whose callbacks update
 * the shared per-identifier AdState map. Each terminal callback (loaded or failed) re-checks
 * whether every ad is LOADED or FAILED, and when so sends a last progress update and onFinished.
 * cancel and invalidate detach that listener and drop the caller's Listener.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

public class AdLoader {

    public interface Listener {
        void onAdLoaded(AdLoader loader, String identifier);

        void onAdLoadFailed(AdLoader loader, String identifier);

        void onDownloadProgress(AdLoader loader, long downloadedBytes, long totalBytes);

        void onFinished(AdLoader loader, boolean anyFailures);
    }

    /**
     * Mutable per-ad record keyed by identifier in mAdStates; AdManager callbacks move mState from
     * UNKNOWN through the copy or download states to LOADED or FAILED.
     */
    public static class AdState {
        public enum State {
            UNKNOWN,
            LOCAL_COPYING,
            WAITING_DOWNLOAD_START,
            DOWNLOADING,
            LOADED,
            FAILED,
        }

        private String mIdentifier;

        private URL mPackageURL;

        private long mExpectedSize;

        private long mDownloadedBytes;

        private State mState;

        @Override
        public String toString() {
            // Prefixes the identity hash so two records with equal fields can still be told apart
            // in logs.
            return "AdInfo@" + Integer.toHexString(super.hashCode()) + "{ " +
                    "identifier='" + mIdentifier + '\'' +
                    ", url='" + mPackageURL + '\'' +
                    ", size=" + mExpectedSize +
                    ", state=" + mState +
                    " }";

        }

        public String getIdentifier() {
            return mIdentifier;
        }

        public void setIdentifier(String identifier) {
            mIdentifier = identifier;
        }

        public URL getPackageURL() {
            return mPackageURL;
        }

        public void setPackageURL(URL URL) {
            mPackageURL = URL;
        }

        public long getExpectedSize() {
            return mExpectedSize;
        }

        public void setExpectedSize(long expectedSize) {
            mExpectedSize = expectedSize;
        }

        public long getDownloadedBytes() {
            return mDownloadedBytes;
        }

        public void setDownloadedBytes(long downloadedBytes) {
            mDownloadedBytes = downloadedBytes;
        }

        public State getState() {
            return mState;
        }

        public void setState(State state) {
            mState = state;
        }
    }

    /**
     * One entry per queued identifier; duplicates are rejected by queueAd, and HashMap iteration
     * order decides the order ads are started in.
     */
    private final HashMap<String, AdState> mAdStates;

    private final AdManager mAdManager;

    private File mContainerDir;

    private Listener mListener;

    private boolean mIsLoading;

    private boolean mCancelled;

    private AdManager.PersistentListener mPersistentListener;

    public AdLoader(AdManager adManager) {
        mAdStates = new HashMap<>();
        mAdManager = adManager;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Must run while nothing is queued or loading; a directory swap after queueing would leave
     * queued ads pointed at a different container.
     */
    public void prepareForLoadingAds(File containerDir) {
        if (containerDir == null) {
            throw new IllegalArgumentException("containerDir must not be null");
        }
        if (!containerDir.exists()) {
            throw new IllegalArgumentException("containerDir must exist");
        }
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        }
        if (mAdStates.size() > 0) {
            throw new IllegalStateException("Loading already prepared");
        }

        mContainerDir = containerDir;
    }

    /**
     * Throws on a second queueAd with the same identifier; every new ad starts UNKNOWN with zero
     * downloaded bytes, and expectedSizeBytes of 0 or less means size is unknown until a progress
     * event supplies one.
     */
    public void queueAd(String identifier, URL packageURL, long expectedSizeBytes) {
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading, can't add ads");
        }
        if (mAdStates.get(identifier) != null) {
            throw new IllegalStateException("Already queued ad with identifier");
        }

        AdState state = new AdState();
        state.setIdentifier(identifier);
        state.setPackageURL(packageURL);
        state.setDownloadedBytes(0);
        state.setExpectedSize(expectedSizeBytes);
        state.setState(AdState.State.UNKNOWN);

        mAdStates.put(identifier, state);
    }

    /**
     * Ads already present in the container are marked LOADED at once, and the rest are handed to
     * AdManager.loadAd. The final checkForCompletion covers the case where nothing needs
     * downloading. For example, with no queued ads isAllDone is true straight away, so the
     * listener gets onDownloadProgress(0, 0) and then onFinished(false) before this returns.
     */
    public void startLoading() {
        Assertions.assertMainThread();

        if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        }
        if (mListener == null) {
            throw new IllegalStateException("Listener must not be null");
        }

        mIsLoading = true;

        // The listener is persistent on the AdManager, so each callback first drops events whose
        // directory is not mContainerDir or whose identifier was never queued here.
        mPersistentListener = new AdManager.PersistentListener() {

            @Override
            public void onLoaded(final String identifier, final File adsDirectory) {
                if (!mContainerDir.equals(adsDirectory) || mAdStates.get(identifier) == null) {
                    return;
                }
                Log.info("onLoaded " + identifier);
                AdState state = mAdStates.get(identifier);
                state.setState(AdState.State.LOADED);
                // Filling downloaded bytes up to the expected size makes a loaded ad count as
                // complete in the progress sum even if the last progress event reported less.
                if (state.getExpectedSize() > 0) {
                    state.setDownloadedBytes(state.getExpectedSize());
                }
                postOnAdLoaded(identifier);
                checkForCompletion();
            }

            @Override
            public void onLoadFailed(final String identifier, final File adsDirectory) {
                if (!mContainerDir.equals(adsDirectory) || mAdStates.get(identifier) == null) {
                    return;
                }
                Log.warn("onLoadFailed " + identifier);
                mAdStates.get(identifier).setState(AdState.State.FAILED);
                postOnAdLoadFailed(identifier);
                checkForCompletion();
            }

            @Override
            public void onLoadStarted(final String identifier, final File adsDirectory) {
                if (!mContainerDir.equals(adsDirectory) || mAdStates.get(identifier) == null) {
                    return;
                }
                AdState state = mAdStates.get(identifier);
                Log.info("onLoadStarted " + identifier + ", expected size " + (state.getExpectedSize() / 1024) + " kB");
                state.setState(AdState.State.WAITING_DOWNLOAD_START);
            }

            @Override
            public void onLocalCopyStarted(final String identifier, final File adsDirectory) {
                if (!mContainerDir.equals(adsDirectory) || mAdStates.get(identifier) == null) {
                    return;
                }
                Log.debug("onLocalCopyStarted " + identifier);
                mAdStates.get(identifier).setState(AdState.State.LOCAL_COPYING);
            }

            @Override
            public void onDownloadStarted(final String identifier, final File adsDirectory) {
                if (!mContainerDir.equals(adsDirectory) || mAdStates.get(identifier) == null) {
                    return;
                }
                Log.debug("onDownloadStarted " + identifier);
                mAdStates.get(identifier).setState(AdState.State.DOWNLOADING);
            }

            @Override
            public void onDownloadProgress(final String identifier, final File adsDirectory, final long totalBytesRead, final long totalBytes) {
                if (!mContainerDir.equals(adsDirectory) || mAdStates.get(identifier) == null) {
                    return;
                }
                Log.debug("onDownloadProgress " + identifier + ": " + totalBytesRead + "/" + totalBytes);
                AdState state = mAdStates.get(identifier);
                // The reported total only replaces the expected size when none was known, so a
                // size given in queueAd wins over the one from the download.
                state.setDownloadedBytes(totalBytesRead);
                if (totalBytes > 0 && state.getExpectedSize() <= 0) {
                    state.setExpectedSize(totalBytes);
                }
                // No progress is sent while any ad is still UNKNOWN, because its bytes would be
                // missing from the total and the percentage would jump backwards later.
                postOnDownloadProgressIfAllAdStatesAreKnown();
            }
        };

        // Registered before the loop so callbacks fired during loadAd are not missed.
        mAdManager.addPersistentListener(mPersistentListener);

        for (AdState state : mAdStates.values()) {
            if (state.getExpectedSize() > (long) Integer.MAX_VALUE) {
                // loadAd takes the expected size as an int
                Log.error("Ad size is larger than Integer.MAX_VALUE, ad '" + state + "'.");
            }
            if (mAdManager.hasLoadedAd(state.getIdentifier(), mContainerDir)) {
                state.setState(AdState.State.LOADED);
                postOnAdLoaded(state.getIdentifier());
            } else {
                mAdManager.loadAd(state.getIdentifier(), state.getPackageURL(), (int)state.getExpectedSize(), mContainerDir);
            }
        }

        checkForCompletion();
    }

    /**
     * Stops delivery to the listener and deletes each queued ad AdManager still reports as loading
     * in this container; ads already loaded are left on disk.
     */
    @SuppressWarnings("unused")
    public void cancel() {
        Assertions.assertMainThread();

        mIsLoading = false;
        mCancelled = true;

        mListener = null;
        mAdManager.removePersistentListener(mPersistentListener);
        mPersistentListener = null;

        for (AdState state : mAdStates.values()) {
            if (mAdManager.isLoadingAd(state.getIdentifier(), mContainerDir)) {
                mAdManager.deleteAd(state.getIdentifier(), mContainerDir);
            }
        }
    }

    /**
     * Unlike cancel, only detaches the callbacks and leaves any running AdManager loads and their
     * files alone.
     */
    public void invalidate() {
        mCancelled = true;
        mListener = null;
        mAdManager.removePersistentListener(mPersistentListener);
        mPersistentListener = null;
    }

    /**
     * True only when every queued ad has reached LOADED or FAILED; an empty map counts as done.
     */
    private boolean isAllDone() {
        for (AdState state : mAdStates.values()) {
            if (state.getState() != AdState.State.LOADED && state.getState() != AdState.State.FAILED) {
                return false;
            }
        }
        for (AdState state : mAdStates.values()) {
            AdState.State adState = state.getState();
            if (adState != AdState.State.LOADED && adState != AdState.State.FAILED) {
                return false;
            }
        }
        return true;
    }

    private void checkForCompletion() {
        if (!isAllDone()) {
            return;
        }

        postOnDownloadProgress();
        postOnFinished();
    }

    /**
     * anyFailures is true if at least one ad ended FAILED, so a mix of loaded and failed ads still
     * finishes, but with the flag set.
     */
    private void postOnFinished() {
        boolean anyFailures = false;
        for (AdState state : mAdStates.values()) {
            if (state.getState() == AdState.State.FAILED) {
                anyFailures = true;
                break;
            }
        }

        if (mListener != null) {
            mListener.onFinished(this, anyFailures);
        }
    }

    private void postOnAdLoaded(String identifier) {
        if (mListener != null) {
            mListener.onAdLoaded(this, identifier);
        }
    }

    private void postOnAdLoadFailed(String identifier) {
        if (mListener != null) {
            mListener.onAdLoadFailed(this, identifier);
        }
    }

    private void postOnDownloadProgressIfAllAdStatesAreKnown() {
        for (AdState state : mAdStates.values()) {
            if (state.getState() == AdState.State.UNKNOWN) {
                // early update; we're not ready to do a meaningful callback quite yet
                return;
            }
        }
        postOnDownloadProgress();
    }

    /**
     * Sums bytes over ads whose expected size is positive. FAILED ads count as fully done so the
     * bar still reaches its end, and UNKNOWN or LOCAL_COPYING ads add nothing. Example: LOADED
     * 100/100, DOWNLOADING 50/200 and FAILED with size 300 give progress 450 of total 600.
     */
    private void postOnDownloadProgress() {
        long progress = 0;
        long total = 0;

        for (AdState state : mAdStates.values()) {
            AdState.State adState = state.getState();
            if (adState == AdState.State.LOADED ||
                    adState == AdState.State.DOWNLOADING ||
                    adState == AdState.State.WAITING_DOWNLOAD_START) {
                if (state.getExpectedSize() > 0) {
                    progress += state.getDownloadedBytes();
                    total += state.getExpectedSize();
                }
            } else if (adState == AdState.State.FAILED) {
                if (state.getExpectedSize() > 0) {
                    progress += state.getExpectedSize();
                    total += state.getExpectedSize();
                }
            }
        }

        if (mListener != null) {
            mListener.onDownloadProgress(this, progress, total);
        }
    }

}
