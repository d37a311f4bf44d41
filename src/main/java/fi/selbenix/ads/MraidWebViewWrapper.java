/*
 * Hosts an MRAID ad in a WebView and bridges it to native code. Messages posted from page script
 * go to RichieMraidEventProcessor with the ad's identifier and then to the optional Listener,
 * while the processor's callbacks are evaluated back into the page. Three flags track whether the
 * page has loaded, whether it is shown and whether a didAppear arrived too early; together they
 * drive the adWasLoaded, adBecameVisible and adWasDismissed script calls. Navigation is routed by
 * URL scheme to system actions, the listener or the WebView itself.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.util.concurrent.Executors;

public class MraidWebViewWrapper implements RichieMraidEventProcessor.CallbackHandler,
        RichieMraidEventProcessor.UrlInterceptor {
    private final Context mContext;
    private final RichieMraidEventProcessor mEventProcessor;
    private final WebViewWrapper mWebViewWrapper;

    private String mUrl;

    private boolean mWebViewLoaded;
    private boolean mVisible;
    /**
     * Set when didAppear is called before the page finishes loading; onPageFinished replays
     * didAppear once loading is done, and didDisappear cancels it.
     */
    private boolean mPendingDidAppearEvent = false;

    /**
     * Cached capability list, built on the first page load and reused afterwards.
     */
    private String mMraidDeviceCapabilities;

    @Nullable
    private Listener mListener;

    /**
     * Null when built through the public constructor; getAdIdentifier then supplies an empty
     * string.
     */
    @Nullable
    private final Ad mAd;

    MraidWebViewWrapper(Context context, RichieMraidEventProcessor eventProcessor, @Nullable Ad ad) {
        mContext = context;
        mEventProcessor = eventProcessor;
        // Registering this wrapper lets the processor run result scripts through onCallback and
        // ask shouldSkipOpeningUrl before opening a link.
        mEventProcessor.setCallbackHandler(this);
        mEventProcessor.setUrlInterceptor(this);
        // The factory receives the ad's local index parent, or null without an ad;
        // configureWebView needs this wrapper to exist first.
        mWebViewWrapper = WebViewWrapperFactory.webViewWrapper(context, ad != null ? ad.getLocalIndex().getParent() : null);
        mAd = ad;

        configureWebView();
    }

    /**
     * Builds a processor with its own single-thread key-value store under offlineFolder and native
     * requests over downloadQueue, with no ad attached.
     */
    public MraidWebViewWrapper(Context context, File offlineFolder, IUrlDownloadQueue downloadQueue) {
        this(context,
             new RichieMraidEventProcessor(
                     null,
                     new KeyValueStore(offlineFolder, Executors.newSingleThreadExecutor(), new NormalClock()),
                     new MraidNativeRequest(downloadQueue)
             ),
             null);
    }

    public interface Listener {
        boolean skipOverrideUrlLoading(View view, String url);

        void onConsoleMessage(String message);

        void onWebViewLoadFailed(int errorCode, String description, String failingUrl);

        void onWebViewLoaded(boolean isLocalMraid);

        void onEventReceived(String command, String data);

        void onLinkClicked(String url);

        boolean contentInterceptedByClient(String url);

        void onProgressChanged(WebView view, int newProgress);

        WebResourceResponse shouldInterceptRequest(WebView view, String url);

        void onShowCustomView(final View view, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView();
    }

    public WebView getWebView() {
        return mWebViewWrapper.getView();
    }

    public WebViewWrapper getWebViewWrapper() {
        return mWebViewWrapper;
    }

    /**
     * Repeat calls while visible do nothing, so adBecameVisible is sent at most once per
     * appearance.
     */
    public void didAppear() {
        if (mVisible) {
            return;
        }

        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");

            mPendingDidAppearEvent = true;

            return;
        }

        evaluateAdBecameVisible();
        mPendingDidAppearEvent = false;
        mVisible = true;
    }

    public void didDisappear() {
        // Cleared first so that a disappear before loading cancels a deferred appear.
        mPendingDidAppearEvent = false;

        if (!mVisible) {
            return;
        }

        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");

            return;
        }

        evaluateAdWasDismissed();
        mVisible = false;
    }

    public void load() {
        // setUrl must be called before load; otherwise only a warning is logged.
        if (mUrl == null) {
            Log.warn("url is null");

            return;
        }

        mWebViewWrapper.loadUrl(mUrl);
    }

    public void evaluateJavascript(String string) {
        mWebViewWrapper.evaluateJavascript(string);
    }

    public void evaluateJavascript(String string, ValueCallback<String> callback) {
        mWebViewWrapper.evaluateJavascript(string, callback);
    }

    public void refresh() {
        mWebViewWrapper.refresh();
    }

    public void dispose() {
        // The listener is dropped before the view is disposed so no later callback reaches it;
        // every listener call checks for null.
        mListener = null;
        mWebViewWrapper.dispose();
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setListener(@Nullable MraidWebViewWrapper.Listener listener) {
        mListener = listener;
    }

    public void setDoubleTapListener(DoubleTapListener listener) {
        mWebViewWrapper.setDoubleTapListener(listener);
    }

    @Override
    public void onCallback(String callback) {
        // Scripts produced by the processor run in the page; this is how results of MRAID commands
        // reach the ad.
        mWebViewWrapper.evaluateJavascript(callback);
    }

    @Override
    public boolean shouldSkipOpeningUrl(String url) {
        // Without a listener, nothing is skipped.
        return mListener != null && mListener.contentInterceptedByClient(url);
    }

    private void evaluateAdBecameVisible() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adBecameVisible()");
    }

    private void evaluateAdWasDismissed() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adWasDismissed()");
    }

    /**
     * With telephony, a calendar app and hardware acceleration, the result is
     * 'storePicture','sms','tel','calendar','inlineVideo', pasted as quoted items into a script
     * array. It is computed once, so later feature changes are not reflected.
     */
    private String getMraidDeviceCapabilities() {
        if (mMraidDeviceCapabilities != null) {
            return mMraidDeviceCapabilities;
        }

        StringBuilder capabilitiesStringBuilder = new StringBuilder();

        capabilitiesStringBuilder.append("'storePicture'");

        if (mContext.getPackageManager() != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            if (capabilitiesStringBuilder.length() > 0) {
                capabilitiesStringBuilder.append(",");
            }

            capabilitiesStringBuilder.append("'sms','tel'");
        }

        Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
        calendarIntent.setData(CalendarContract.Events.CONTENT_URI);

        if (Helpers.isIntentAvailable(mContext, calendarIntent)) {
            if (capabilitiesStringBuilder.length() > 0) {
                capabilitiesStringBuilder.append(",");
            }

            capabilitiesStringBuilder.append("'calendar'");
        }

        if (mWebViewWrapper.getView().isHardwareAccelerated()) {
            capabilitiesStringBuilder.append(",'inlineVideo'");
        }

        mMraidDeviceCapabilities = capabilitiesStringBuilder.toString();

        return mMraidDeviceCapabilities;
    }

    private void configureWebView() {
        configureJavascriptInterface();

        configureWebViewClient();
    }

    private String getAdIdentifier() {
        return mAd != null ? mAd.getIdentifier() : "";
    }

    private void configureJavascriptInterface() {
        mWebViewWrapper.configureJavascriptInterface((eventType, eventData, eventExtra) -> {
            // The processor handles the event first; the listener then gets only the type and
            // data, not the extra value.
            mEventProcessor.handleEventMessage(eventType, eventData, eventExtra, getAdIdentifier(), mContext);

            if (mListener != null) {
                mListener.onEventReceived(eventType, eventData);
            }
        });
    }

    private void configureWebViewClient() {
        WebViewWrapper.WebViewClient clients = new WebViewWrapper.WebViewClient() {
            @Override
            public void onPageFinished(View view, String url) {
                MraidWebViewWrapper.this.onPageFinished(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(View view, String url) {
                // When the listener asks to skip, returning false lets the WebView load the URL
                // itself and bypasses the scheme routing below.
                if (mListener != null && mListener.skipOverrideUrlLoading(view, url)) {
                    return false;
                }

                return MraidWebViewWrapper.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(View view, int errorCode, String description, String failingUrl) {
                Log.error("Error code: " + errorCode + ", description: '" + description + "', failingUrl: " + failingUrl);

                if (mListener != null) {
                    mListener.onWebViewLoadFailed(errorCode, description, failingUrl);
                }
            }

            @Override
            public void onConsoleMessage(View view, String message) {
                Log.debug(message);

                if (mListener != null) {
                    mListener.onConsoleMessage(message);
                }
            }

            @Override
            public void onProgressChanged(View view, int newProgress) {
                if (mListener != null) {
                    mListener.onProgressChanged((WebView) view, newProgress);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return mListener != null ? mListener.shouldInterceptRequest(view, url) : null;
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                if (mListener != null) {
                    mListener.onShowCustomView(view, callback);
                }
            }

            @Override
            public void onHideCustomView() {
                if (mListener != null) {
                    mListener.onHideCustomView();
                }
            }
        };
        // The WebViewWrapper receives one client object carrying both navigation and chrome
        // callbacks, and each one forwards to the listener when one is set.
        mWebViewWrapper.configureWebViewClients(clients);
    }

    private void onPageFinished(String url) {
        Log.debug(url);

        boolean isLocalMraid = url.startsWith("file:");

        if (isLocalMraid) {
            // A local page resets the loaded state so the load event is sent again.
            mWebViewLoaded = false;
        }

        // For non-file pages the script call runs only on the first finished load; mWebViewLoaded
        // is set before didAppear is replayed so that call does not defer again.
        if (!mWebViewLoaded) {
            String capabilities = getMraidDeviceCapabilities();

            Log.debug("Capabilities: " + capabilities);

            mWebViewLoaded = true;

            mWebViewWrapper.evaluateJavascript("richie.sdk.adWasLoaded({supports:[" + capabilities + "]})");

            if (mPendingDidAppearEvent) {
                didAppear();
            }
        }

        // The listener hears of every finished load, local or not, whether or not adWasLoaded was
        // sent.
        if (mListener != null) {
            mListener.onWebViewLoaded(isLocalMraid);
        }
    }

    /**
     * Routing order matters. The modal browser schemes, then mailto, tel or voicemail, and sms go
     * straight to system actions before the listener can intercept. The listener may then claim
     * any other URL, http and https open outside, and anything else returns false so the WebView
     * loads it.
     */
    private boolean shouldOverrideUrlLoading(View view, String url) {
        String intentUrl = parseRichieModalBrowserScheme(url);
        if (intentUrl != null) {
            if (mListener != null) {
                mListener.onLinkClicked(intentUrl);
            }

            // The rewritten address is handed to the processor as an MRAID open request for this
            // ad.
            mEventProcessor.postMraidOpenUrl(intentUrl, getAdIdentifier(), mContext);

            return true;
        }

        if (url.startsWith("mailto:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        boolean isPhoneNumber = url.startsWith("tel:") || url.startsWith("voicemail:");
        if (isPhoneNumber) {
            MraidSystemEvents.openPhoneDialer(url, view.getContext());
            return true;
        }

        if (url.startsWith("sms:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        if (mListener != null && mListener.contentInterceptedByClient(url)) {
            return true;
        }

        // Ordinary links are reported as clicks and opened outside the WebView, so the ad page
        // itself does not navigate away.
        boolean isHttpUrl = url.startsWith("http:") || url.startsWith("https:");
        if (isHttpUrl) {
            if (mListener != null) {
                mListener.onLinkClicked(url);
            }

            MraidSystemEvents.openUrl(url, null, view.getContext());

            return true;
        }

        return false;
    }

    private static String parseRichieModalBrowserScheme(String url) {
        String httpsScheme = "richie-modal-browser-https://";
        String httpScheme = "richie-modal-browser-http://";
        String schemeHandlerScheme = "richie-modal-browser://";

        String foundScheme = null;
        String targetScheme = null;

        if (url.startsWith(httpsScheme)) {
            foundScheme = httpsScheme;
            targetScheme = "https";
        } else if (url.startsWith(httpScheme)) {
            foundScheme = httpScheme;
            targetScheme = "http";
        } else if (url.startsWith(schemeHandlerScheme)) {
            foundScheme = schemeHandlerScheme;
            targetScheme = "http";
        }

        if (foundScheme != null) {
            return targetScheme + "://" + url.replace(foundScheme, "");
        }

        return null;
    }

}
