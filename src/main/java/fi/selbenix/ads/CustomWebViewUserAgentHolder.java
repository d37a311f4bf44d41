/*
 * Holds one process-wide WebView user agent: the platform default agent with "
 * Richie/<sdkVersionName> <applicationName>/<applicationVersionName>" appended. It is built only
 * when configureCustomWebViewUserAgent runs, and customWebViewUserAgent returns null until then.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

public enum CustomWebViewUserAgentHolder {
    INSTANCE;
    private String customWebViewUserAgent;

    public final void configureCustomWebViewUserAgent(Context context, String sdkVersionName, String applicationName, String applicationVersionName) {
        String userAgent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? WebSettings.getDefaultUserAgent(context) : (new WebView(context)).getSettings().getUserAgentString();
        customWebViewUserAgent = userAgent + " Richie/" + sdkVersionName + " " + applicationName + "/" + applicationVersionName;
    }

    public final String customWebViewUserAgent() {
        return customWebViewUserAgent;
    }
}
