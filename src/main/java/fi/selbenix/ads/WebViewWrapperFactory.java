package fi.selbenix.ads;

import android.content.Context;

public class WebViewWrapperFactory {
    /**
     * adFolderPath is the folder of a local ad page, or null for any other page.
     */
    public static WebViewWrapper webViewWrapper(Context context, String adFolderPath) {
        return new WebViewWrapper(context, adFolderPath);
    }
}
