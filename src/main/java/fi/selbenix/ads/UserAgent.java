package fi.selbenix.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import fi.selbenix.ads.interfaces.IUserAgent;
import fi.selbenix.richiekit.Log;

/**
 * The HTTP user agent of the app: its name and version, then the Android version and device, for
 * example "News/1.2 (Android 14; Pixel 8)". Null when the package cannot be read.
 */
public enum UserAgent implements IUserAgent {
    INSTANCE;

    private String mUserAgent;

    @Override
    public synchronized String getUserAgent(Context context) {
        if (mUserAgent == null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                mUserAgent = name + "/" + packageInfo.versionName
                        + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
            } catch (Exception e) {
                Log.error(e);
            }
        }
        return mUserAgent;
    }
}
