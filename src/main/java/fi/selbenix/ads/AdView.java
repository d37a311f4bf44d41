/*
 * Embeds one ad in a layout. configure binds the ad, its manager and its event processor, then
 * reads the ad's JSON config on the manager's executor; a valid config is shown as a native view,
 * anything else as an MRAID web view that loads once its files are copied. The host reports
 * visibility with didAppear and didDisappear, and an Activity context also gets automatic
 * background/foreground handling. Each disappearance posts an impression with the visible time in
 * seconds. configure must come first, since every other entry point logs and returns until then,
 * and dispose ends the view's life and blocks any late async work.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import fi.selbenix.richiekit.ApplicationLifecycle;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single use: once configured, a second configure is rejected and a new view must be created.
 */
public class AdView extends LinearLayout {

    /**
     * Called with the configured ad when its content first counts as loaded; a local MRAID reload
     * can call it again.
     */
    public interface Listener {
        void onAdLoaded(Ad ad);
    }

    /**
     * Receives events, console messages and link clicks forwarded from the MRAID web view only;
     * native link clicks go to the event processor instead.
     */
    public interface InternalListener {
        void onEventReceived(String sender, String parameters);

        void onConsoleMessage(String message);

        void onLinkClicked(String url);
    }

    /**
     * Highest native featureLevel accepted; a config with featureLevel 0 or above this value falls
     * back to MRAID, e.g. 2 is rejected.
     */
    private static final int AD_CONFIG_FEATURE_LEVEL = 1;
    /**
     * Config file looked up in the ad's directory; when it is absent or fails validation, the
     * MRAID path is used.
     */
    private static final String AD_CONFIG_FILE_NAME = "richiead-index.json";

    private @Nullable NativeView mNativeView;
    private @Nullable MraidWebViewWrapper mMraidWebViewWrapper;

    private @Nullable Listener mListener;

    /**
     * Only the package-private configure sets this; both public overloads pass null.
     */
    private InternalListener mInternalListener;

    private @Nullable Ad mAd;

    private AdManagerInternal mAdManager;

    private @Nullable RichieMraidEventProcessor mEventProcessor;

    private @Nullable ActivityLifecycleNotifier mActivityLifecycleNotifier;

    private @Nullable ApplicationLifecycle mApplicationLifecycle;

    /**
     * Restarted by every didAppear, so each impression measures only the latest visible span.
     */
    private Date mAdImpressionStart;

    private @Nullable View mContentView;

    /**
     * Set once the native view is built or the web view reports a load; it gates impressions and
     * the onAdLoaded call.
     */
    private boolean mAdViewLoaded;

    /**
     * Once set, postImpression reports an ad_load_failed error instead of an impression.
     */
    private boolean mAdViewLoadFailed;

    /**
     * Set by the first didAppear and never cleared; dispose uses it to decide whether the
     * did-not-appear callbacks run.
     */
    private boolean mAdViewShown;

    /**
     * Current visibility; guards against duplicate didAppear and didDisappear calls.
     */
    private boolean mAdViewVisible;

    /**
     * Records that going to the background hid a visible view, so the return to the foreground can
     * show it again.
     */
    private boolean mAdViewVisibleButInBackground;

    /**
     * Once true, public methods log and return, and pending async tasks and web view callbacks
     * stop before touching views.
     */
    private boolean mDisposed;

    /**
     * Each list runs in registration order on the main thread and is cleared by dispose.
     */
    private final List<Runnable> mViewDidAppearCallbacks = new ArrayList<>();
    private final List<Runnable> mViewDidDisappearCallbacks = new ArrayList<>();
    private final List<Runnable> mViewDidNotAppearCallbacks = new ArrayList<>();

    public AdView(final Context context) {
        super(context);
    }

    public AdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(
            final Context context,
            final AttributeSet attrs,
            final int defStyle
    ) {
        super(context, attrs, defStyle);
    }

    /**
     * Raises at collection time when dispose was skipped; the finally block keeps the superclass
     * finalization running either way.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (!mDisposed) {
                throw new IllegalStateException("Ad view has not been disposed properly!");
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Runs only on a didAppear that actually changes visibility from hidden to visible.
     */
    void addViewDidAppearCallback(@NonNull final Runnable viewDidAppear) {
      mViewDidAppearCallbacks.add(viewDidAppear);
    }

    void addViewDidDisappearCallback(@NonNull final Runnable viewDisappear) {
      mViewDidDisappearCallbacks.add(viewDisappear);
    }

    void addViewDidNotAppearCallback(@NonNull final Runnable viewDidNotAppear) {
      mViewDidNotAppearCallbacks.add(viewDidNotAppear);
    }

    @MainThread
    public void configure(@NonNull final Ad ad, @NonNull final Listener listener) {
        // Plain ads get no internal listener and an empty slot name.
        configure(ad, listener, null, "");
    }

    @MainThread
    public void configure(@NonNull final SlotAdFlight slotAdFlight, @NonNull final Listener listener) {
        // The manager links this view to the slot flight only after the generic configure; the
        // assertion fails when that configure returned early after dispose, which leaves
        // mAdManager null.
        configure(slotAdFlight.getAd(), listener, null, slotAdFlight.getSlotName());

        Assertions.assertTrue(mAdManager != null);
        mAdManager.registerAdViewWithSlotAd(this, slotAdFlight);
    }

    @MainThread
    void configure(@NonNull final Ad ad, @NonNull final Listener listener, @Nullable final InternalListener internalListener, @NonNull final String slotName) {
        // Rejects a disposed view and a second configure, so the fields below are written at most
        // once.
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        if (mAd != null) {
            Log.error("An ad view is currently not reusable, please create a new one.");
            return;
        }

        // Both helpers return null unless the context is an Activity, so a view in any other
        // context gets no automatic disposal or background handling.
        mActivityLifecycleNotifier = createActivityLifecycleNotifier(getContext());
        mApplicationLifecycle = createApplicationLifecycle(getContext());

        mAdManager = ad.getAdManagerInternal();
        mAd = ad;
        mListener = listener;
        mInternalListener = internalListener;
        mEventProcessor =  mAdManager.getEventProcessor();

        // Registration comes before the load so the manager knows the view before any load
        // callback fires.
        mAdManager.registerAdView(this, slotName);

        loadAdView(mAdManager, mAd, mEventProcessor);
    }

    @MainThread
    public void didAppear() {
        // Order matters: the web view is notified, then the timer restarts, then the callbacks
        // run.
        Log.debug("");

        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        if (mAdViewVisible) {
            Log.debug("Ad view has already been marked visible.");
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didAppear();
        }

        mAdImpressionStart = new Date();
        mAdViewVisible = true;
        // Unlike mAdViewVisible, this flag stays set after the view disappears.
        mAdViewShown = true;

        for (final Runnable viewDidAppear : mViewDidAppearCallbacks) {
            viewDidAppear.run();
        }
    }

    @MainThread
    public void didDisappear() {
        // The impression is posted while the view still counts as visible; postImpression may skip
        // it when nothing has loaded yet, or send an error instead when the load failed.
        Log.debug("");

        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        if (!mAdViewVisible) {
            Log.debug("Ad view is not visible.");
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didDisappear();
        }

        postImpression(mAd.getIdentifier());
        mAdViewVisible = false;

        for (final Runnable viewDidDisappear : mViewDidDisappearCallbacks) {
            viewDidDisappear.run();
        }
    }

    @MainThread
    public void dispose() {
        // Callers must still hold a configured view; an unconfigured view is never marked
        // disposed.
        Log.debug("");

        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // Did-not-appear callbacks run before the lists are cleared and only if didAppear never
        // succeeded.
        if (!mAdViewShown) {
            for (final Runnable viewDidNotAppear : mViewDidNotAppearCallbacks) {
                viewDidNotAppear.run();
            }
        }

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.dispose();
            mMraidWebViewWrapper = null;
        }

        if (mNativeView != null) {
            mNativeView.dispose();
            mNativeView = null;
        }

        if (mActivityLifecycleNotifier != null) {
            mActivityLifecycleNotifier.stopListeningForActivityLifecycleCallbacks();
            mActivityLifecycleNotifier = null;
        }

        if (mApplicationLifecycle != null) {
            mApplicationLifecycle.stopListeningForApplicationLifecycleCallbacks();
            mApplicationLifecycle = null;
        }

        mEventProcessor = null;
        mAdManager = null;
        mListener = null;
        mAd = null;

        mViewDidAppearCallbacks.clear();
        mViewDidDisappearCallbacks.clear();
        mViewDidNotAppearCallbacks.clear();

        // Set last; async tasks still queued then return early instead of adding views.
        mDisposed = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mDisposed) {
          return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        if (mAdViewVisible) {
            postImpression(mAd.getIdentifier());
            mAdViewVisible = false;
        }
    }

    /**
     * For an Activity, the destroy hook disposes a view the host forgot to dispose; the mDisposed
     * check avoids a second dispose.
     */
    private ActivityLifecycleNotifier createActivityLifecycleNotifier(@NonNull final Context context) {
        if (context == null) {
            return null;
        }

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            return new ActivityLifecycleNotifier(activity) {
                @Override
                void onActivityDestroyed() {
                    if (mDisposed) {
                        return;
                    }

                    Log.error("Owning activity destroyed, but AdView has not been disposed. Disposing.");
                    dispose();
                }
            };
        }

        return null;
    }

    /**
     * Going to the background hides a visible view through didDisappear and sets the flag;
     * returning to the foreground calls didAppear only if the flag is set. Example: visible, then
     * background (impression posted, flag set), then foreground (didAppear, timer restarted, flag
     * cleared).
     */
    private ApplicationLifecycle createApplicationLifecycle(@NonNull final Context context) {
        if (context == null) {
            return null;
        }

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            final Application application = activity.getApplication();
            return new ApplicationLifecycle(application, new ApplicationLifecycle.Callbacks() {
                @Override
                public void onAppToForeground() {
                    if (mAdViewVisibleButInBackground) {
                        didAppear();
                    }
                    // Cleared every time, so returning to the foreground without a hidden view
                    // does nothing.
                    mAdViewVisibleButInBackground = false;
                }

                @Override
                public void onAppToBackground() {
                    if (mAdViewVisible) {
                        didDisappear();
                        mAdViewVisibleButInBackground = true;
                    }
                }
            });
        }

        return null;
    }

    /**
     * Reads the config file on the manager's executor; onPostExecute picks the renderer on the
     * main thread. Both sides check mDisposed because dispose can run while the task is queued.
     */
    private void loadAdView(@NonNull final AdManagerInternal adManager, @NonNull final Ad ad, @NonNull final RichieMraidEventProcessor eventProcessor) {
        new AsyncTask<Void, Void, JSONObject>() {
            protected JSONObject doInBackground(Void... params) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                if (mDisposed) {
                  return null;
                }

                Log.verbose("Loading native ad config from disk.");

                return loadNativeAdConfig(ad);
            }

            protected void onPostExecute(JSONObject nativeAdConfig) {
                if (mDisposed) {
                  return;
                }

                // A missing or unreadable file (null) and an invalid config both lead to MRAID.
                boolean isNativeAd = (nativeAdConfig != null && isNativeAdConfigValid(nativeAdConfig));

                if (isNativeAd) {
                    createNativeView(nativeAdConfig, adManager.getExecutor(), ad);
                    AdView.this.setBackgroundColor(Color.BLACK);
                } else {
                    createMraidWebView(ad, eventProcessor, adManager);
                    AdView.this.setBackgroundColor(Color.WHITE);
                }

                // Sizes the new child to this view's current width and height at once; before this
                // view is laid out, both are 0.
                if (mContentView != null) {
                    mContentView.setBackgroundColor(Color.TRANSPARENT);
                    mContentView.measure(
                            View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY)
                    );
                    mContentView.layout(0, 0, getWidth(), getHeight());
                }
            }
        }.executeOnExecutor(adManager.getExecutor());
    }

    /**
     * A native view counts as loaded as soon as it is created, so onAdLoaded fires here on the
     * main thread.
     */
    private void createNativeView(@NonNull final JSONObject nativeAdConfig, @NonNull final Executor executor, @NonNull final Ad ad) {
        final NativeView.Listener nativeViewListener = new NativeView.Listener() {
            @Override
            public void onLinkClicked(@NonNull final String url) {
                AdView.this.onNativeViewLinkClicked(url);
            }
        };

        mNativeView = new NativeView(getContext(), ad, nativeAdConfig, nativeViewListener, executor);
        mNativeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(mNativeView);
        mContentView = mNativeView;

        if (!mAdViewLoaded && mListener != null) {
            mListener.onAdLoaded(mAd);
        }
        mAdViewLoaded = true;
    }

    private void onNativeViewLinkClicked(@NonNull final String url) {
        // Both fields are null after dispose, so clicks arriving later are dropped.
        if (mEventProcessor == null || mAd == null) {
            return;
        }

        mEventProcessor.postMraidOpenUrl(url, mAd.getIdentifier(), getContext());
    }

    /**
     * The caller treats a null result as not native.
     */
    private static JSONObject loadNativeAdConfig(@NonNull final Ad ad) {
        final File indexJsonFile = new File(ad.getDir(), AD_CONFIG_FILE_NAME);
        return Helpers.loadJsonObject(indexJsonFile);
    }

    /**
     * Passes when featureLevel is not 0 and not above AD_CONFIG_FEATURE_LEVEL and a "layers" key
     * exists; a missing or non-integer featureLevel throws JSONException and yields false.
     */
    private static boolean isNativeAdConfigValid(@Nullable final JSONObject config) {
        if (config == null) {
            Log.error("Missing native ad config.");
            return false;
        }

        try {
            final int featureLevel = config.getInt("featureLevel");
            if (featureLevel == 0 || featureLevel > AD_CONFIG_FEATURE_LEVEL) {
                Log.error("Native ad feature level " + featureLevel + " not supported");
                return false;
            }

            if (!config.has("layers")) {
                Log.error("Native ad layers config is missing.");
                return false;
            }

            return true;
        } catch (final JSONException exception) {
            Log.error("Bad native ad config.");
            return false;
        }
    }

    /**
     * The web view is added at once, but loading starts only after the copy task finishes.
     */
    private void createMraidWebView(@NonNull final Ad ad, @NonNull final RichieMraidEventProcessor eventProcessor, @NonNull final AdManagerInternal adManager) {
        mMraidWebViewWrapper = createMraidWebView(ad, eventProcessor);
        addView(mMraidWebViewWrapper.getWebView());
        mContentView = mMraidWebViewWrapper.getWebView();
        copyMraidAndStartLoading(ad, adManager, mMraidWebViewWrapper);
    }

    /**
     * Sets only the URL; load() is called later by copyMraidAndStartLoading.
     */
    private MraidWebViewWrapper createMraidWebView(@NonNull final Ad ad, @NonNull final RichieMraidEventProcessor eventProcessor) {
        final MraidWebViewWrapper mraidWebViewWrapper = new MraidWebViewWrapper(getContext(), eventProcessor, ad);
        mraidWebViewWrapper.getWebView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mraidWebViewWrapper.setListener(new MraidWebViewWrapper.Listener() {
            @Override
            public void onWebViewLoaded(boolean isLocalMraid) {
                Log.debug("");

                if (mDisposed) {
                    return;
                }

                // A local (file:) MRAID page resets the loaded state. The listener then fires
                // onAdLoaded again, and a visible view re-sends didAppear to the wrapper.
                if (isLocalMraid) {
                    mAdViewLoaded = false;
                }

                if (mAdViewVisible && !mAdViewLoaded) {
                    mraidWebViewWrapper.didAppear();
                }

                if (!mAdViewLoaded && mListener != null) {
                    mListener.onAdLoaded(mAd);
                }
                mAdViewLoaded = true;
            }

            @Override
            public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {
                Log.debug("");
                mAdViewLoadFailed = true;
            }

            @Override
            public void onEventReceived(String sender, String parameters) {
                Log.debug(sender + ", " + parameters);

                if (mInternalListener != null) {
                    mInternalListener.onEventReceived(sender, parameters);
                }
            }

            @Override
            public boolean contentInterceptedByClient(String url) {
                return false;
            }

            @Override
            public void onConsoleMessage(String message) {
                if (mInternalListener != null) {
                    mInternalListener.onConsoleMessage(message);
                }
            }

            @Override
            public void onLinkClicked(String url) {
                if (mInternalListener != null) {
                    mInternalListener.onLinkClicked(url);
                }
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
                return null;
            }

            @Override
            public void onShowCustomView(android.view.View view, android.webkit.WebChromeClient.CustomViewCallback callback) {}

            @Override
            public void onHideCustomView() {}

            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {}

            public boolean skipOverrideUrlLoading(final android.view.View view, final String url) {
               return false;
            }
        });
        mraidWebViewWrapper.setUrl(ad.getLocalIndexURL());

        return mraidWebViewWrapper;
    }

    /**
     * Copies the ad's MRAID files into its container directory on the executor, then loads the web
     * view on the main thread unless the view was disposed in between.
     */
    private void copyMraidAndStartLoading(@NonNull final Ad ad, @NonNull final AdManagerInternal adManager, @NonNull final MraidWebViewWrapper mraidWebViewWrapper) {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                adManager.copyMraid(ad.getIdentifier(), ad.getContainerDir());
                return null;
            }

            protected void onPostExecute(Void param) {
                if (mDisposed) {
                    return;
                }

                Log.debug("URL: " + ad.getLocalIndexURL());
                mraidWebViewWrapper.load();
            }
        }.executeOnExecutor(adManager.getExecutor());
    }

    @Nullable
    @VisibleForTesting
    WebViewWrapper getWebViewWrapper() {
        if (mMraidWebViewWrapper == null) {
            return null;
        }

        return mMraidWebViewWrapper.getWebViewWrapper();
    }

    private void postImpression(@NonNull final String adUuid) {
        // Checks run in order: never appeared, not loaded, load failed, then no event processor;
        // only when all pass is an impression sent.
        Log.debug("");

        if (mAdImpressionStart == null) {
            Log.warn("didAppear hasn't been called!");
            return;
        }

        if (!mAdViewLoaded) {
            Log.debug("Ad hasn't been loaded yet. Has configure() been called?");
            return;
        }

        if (mAdViewLoadFailed) {
            Log.debug("Loading the ad view has failed, not posting impression.");
            postError();
            return;
        }

        if (mEventProcessor == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // The duration is inserted as raw number text, e.g.
        // {"notificationType":"impression","duration":2.5}.
        final String parameters =
                "{\"notificationType\":\"impression\"" +
                ",\"duration\":" + getImpressionDurationAsString() +
                "}";

        mEventProcessor.handleEventMessage("richie.analyticsevent", parameters, null, adUuid, getContext());
    }

    private void postError() {
        // Sends eventTypes ["ad_load_failed"] with the duration string and the ad ID to the
        // manager's error analytics.
        if (mAdManager == null || mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        try {
            final JSONArray eventTypes = new JSONArray().put("ad_load_failed");

            final JSONObject parameters = new JSONObject();
            parameters.put("duration", getImpressionDurationAsString());
            parameters.put("adID", mAd.getIdentifier());

            mAdManager.addErrorAnalyticsEvent(eventTypes, parameters);
        } catch (final JSONException exception) {
            Log.error(exception);
        }
    }

    @NonNull
    private String getImpressionDurationAsString() {
        if (mAdImpressionStart == null) {
            return "0";
        }

        final Date now = new Date();
        double impressionDuration = now.getTime() - mAdImpressionStart.getTime();
        impressionDuration /= 1000;

        return String.valueOf(impressionDuration);
    }

}
