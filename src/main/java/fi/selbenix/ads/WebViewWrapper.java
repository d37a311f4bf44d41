/*
 * Builds and owns one WebView, turning on JavaScript, DOM storage, file access and autoplay, and
 * setting the custom user agent when one exists. The constructor adds the bridge object, whose
 * messages go to the listener set by configureJavascriptInterface. configureWebViewClients
 * forwards the view and chrome callbacks to one WebViewClient, except that file requests outside
 * the ad folder get an empty answer. dispose drops the listener and the bridge before destroying
 * the view, so the wrapper is unusable after it.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * A WebView with JavaScript and file access, the custom web view user agent and the JavaScript
 * bridge: pages post messages with RichieJavascriptInterface.postMessage(base[, parameters[,
 * callback]]), and they reach the configured listener on the main thread.
 */
public class WebViewWrapper {
    /**
     * This is the name under which pages see the bridge object, and dispose removes the same name.
     */
    static final String JAVASCRIPT_INTERFACE_NAME = "RichieJavascriptInterface";

    /**
     * base, parameters and callback of a posted message arrive as eventType, eventData and
     * eventExtra, with missing ones as null.
     */
    public interface JavascriptInterfaceListener {
        void onMessage(String eventType, String eventData, String eventExtra);
    }

    /**
     * Gathers the callbacks of both the WebView client and the chrome client, so a caller
     * implements a single type.
     */
    public static abstract class WebViewClient {
        public abstract void onPageFinished(View view, String url);

        public abstract boolean shouldOverrideUrlLoading(View view, String url);

        public abstract void onReceivedError(View view, int errorCode, String description, String failingUrl);

        public abstract void onConsoleMessage(View view, String message);

        public abstract void onProgressChanged(View view, int newProgress);

        public abstract WebResourceResponse shouldInterceptRequest(WebView view, String url);

        public abstract void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        public abstract void onHideCustomView();
    }

    private final WebView mWebView;
    private JavascriptInterfaceListener mJavascriptInterfaceListener;
    /**
     * Null for pages that are not local ads; then file-URL access between files stays off and no
     * request is blocked.
     */
    private final String mAdFolderPath;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    WebViewWrapper(Context context, String adFolderPath) {
        mWebView = new WebView(context);
        mAdFolderPath = adFolderPath;
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // Media in an ad may start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // An ad page reads the files of its own folder.
        settings.setAllowFileAccessFromFileURLs(adFolderPath != null);
        // With no custom user agent, the WebView keeps its default one.
        String userAgent = CustomWebViewUserAgentHolder.INSTANCE.customWebViewUserAgent();
        if (userAgent != null) {
            settings.setUserAgentString(userAgent);
        }
        // Bridge methods run on a WebView background thread, and each postMessage overload passes
        // its arguments to the matching postMessageOnUiThread.
        mWebView.addJavascriptInterface(new RichieJavascriptInterface() {
            @JavascriptInterface
            public void postMessage(String base) {
                postMessageOnUiThread(base);
            }

            @JavascriptInterface
            public void postMessage(String base, String parameters) {
                postMessageOnUiThread(base, parameters);
            }

            @JavascriptInterface
            public void postMessage(String base, String parameters, String callback) {
                postMessageOnUiThread(base, parameters, callback);
            }

            // The shorter forms pad the missing arguments with null, so one method reaches the
            // listener.
            @Override
            protected void messageReceived(String base) {
                messageReceived(base, null, null);
            }

            @Override
            protected void messageReceived(String base, String parameters) {
                messageReceived(base, parameters, null);
            }

            @Override
            protected void messageReceived(String base, String parameters, String callback) {
                // With no listener, before configuration or after dispose, the message is dropped.
                if (mJavascriptInterfaceListener != null) {
                    mJavascriptInterfaceListener.onMessage(base, parameters, callback);
                }
            }
        }, JAVASCRIPT_INTERFACE_NAME);
    }

    public WebView getView() {
        return mWebView;
    }

    private boolean isOutsideAdFolder(String url) {
        if (mAdFolderPath == null || url == null || !url.regionMatches(true, 0, "file:", 0, 5)) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        if (path == null) {
            // A file URL with no path cannot be placed inside the folder, so it is blocked.
            return true;
        }
        try {
            String folder = new File(mAdFolderPath).getCanonicalPath();
            String file = new File(path).getCanonicalPath();
            // Canonical paths resolve ".." and links first, and the separator check stops the
            // sibling /ads/a1-other from matching the folder /ads/a1.
            return !file.equals(folder) && !file.startsWith(folder + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is blocked.
            return true;
        }
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void evaluateJavascript(String script) {
        evaluateJavascript(script, null);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        mWebView.evaluateJavascript(script, callback);
    }

    public void refresh() {
        mWebView.reload();
    }

    public void dispose() {
        // The listener and the bridge go before destroy, so a message delivered late finds no
        // listener.
        mJavascriptInterfaceListener = null;
        mWebView.removeJavascriptInterface(JAVASCRIPT_INTERFACE_NAME);
        mWebView.stopLoading();
        mWebView.destroy();
    }

    public void configureJavascriptInterface(JavascriptInterfaceListener listener) {
        mJavascriptInterfaceListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setDoubleTapListener(final DoubleTapListener listener) {
        if (listener == null) {
            mWebView.setOnTouchListener(null);
            return;
        }
        // Only double taps are handled, and the other gestures fall to the default handlers, which
        // consume nothing.
        final GestureDetector detector = new GestureDetector(mWebView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                listener.onDoubleTap(event);
                return true;
            }
        });
        // The web view still gets every touch.
        mWebView.setOnTouchListener((view, event) -> {
            detector.onTouchEvent(event);
            return false;
        });
    }

    public void configureWebViewClients(final WebViewClient client) {
        mWebView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // A blocked request gets an empty text/plain body instead of the file, and the
                // client is not asked.
                if (isOutsideAdFolder(url)) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                return client.shouldInterceptRequest(view, url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only the message text is forwarded, and returning true marks the message as
                // handled.
                client.onConsoleMessage(mWebView, consoleMessage.message());
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                client.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                client.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                client.onHideCustomView();
            }
        });
    }
}
