/*
 * Wraps one named URLDownloadQueue and prepares every URLDownload it creates with this object as
 * the metrics callback and with user-agent, SDK version and platform headers. Requests built
 * through configureRequest get the same three headers. When a download finishes, onFinished
 * forwards its metrics to an AppdataNetworkingAnalytics instance, but only after
 * setSendNetworkAnalytics(true) has been called. That analytics object is also exposed as the
 * EventStorePlugin, so an event store can persist those records and later consolidate them.
 */
package fi.selbenix.ads;

import android.app.Application;
import android.content.Context;

import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import fi.selbenix.richiekit.HeaderUtils;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;
import fi.selbenix.richiekit.interfaces.UrlDownloadFactory;

import java.io.File;
import java.net.URL;
import java.util.Map;

public class AppdataNetworking extends IAppdataNetworking {
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_SDK_VERSION = "Richie-SDK-Version";
    private static final String HEADER_SDK_PLATFORM = "Richie-SDK-Platform";
    private static final String HEADER_SDK_DEBUG = "Richie-SDK-Debug";

    /**
     * Starts false, so no network events are recorded until a caller opts in; it is auto-unboxed
     * in onFinished.
     */
    private Boolean mSendNetworkAnalytics = Boolean.FALSE;
    private AppdataNetworkingAnalytics mNetworkingAnalytics;
    private final IUrlDownloadQueue mDownloadQueue = new URLDownloadQueue("fi.selbenix.appdata.queue");
    private Application mApplication;

    public AppdataNetworking(Context context) {
        mNetworkingAnalytics = new AppdataNetworkingAnalytics(context);
        // The application context is kept rather than the passed context, so the Application, not
        // a shorter-lived Context, is what this object holds.
        mApplication = (Application) context.getApplicationContext();
    }

    public EventStorePlugin getEventStorePlugin() {
        return mNetworkingAnalytics;
    }

    public void setSendNetworkAnalytics(boolean flag) {
        mSendNetworkAnalytics = flag;
    }

    /**
     * Only builds and configures the download; queueing it is left to the caller through the queue
     * methods below.
     */
    public URLDownload downloadToMemory(URL url) {
        URLDownload urlDownload = new URLDownload(url);
        configureURLDownload(urlDownload);
        return urlDownload;
    }

    public URLDownload downloadToFile(URL url, File file) {
        URLDownload urlDownload = new URLDownload(url, file);
        configureURLDownload(urlDownload);
        return urlDownload;
    }

    public OkHttpClient getHttpClient() {
        return mDownloadQueue.getHttpClient();
    }

    public void queueDownload(URLDownload urlDownload) {
        mDownloadQueue.queueDownload(urlDownload);
    }

    public void queueDownload(URLDownload urlDownload, boolean ifNoneMatch) {
        mDownloadQueue.queueDownload(urlDownload, ifNoneMatch);
    }

    public void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download) {
        mDownloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(download);
    }

    public void cancelAllDownloads() {
        mDownloadQueue.cancelAllDownloads();
    }

    @Override
    public void onFinished(URL url, String method, int statusCode, Map<String, String> requestHeaders, Map<String, String> responseHeaders, long durationMillis, long requestBodySize, long responseBodySize) {
        // Reached for downloads because configureURLDownload registers this object as their
        // metrics callback; while the flag is off, metrics are dropped, not buffered.
        if (mSendNetworkAnalytics) {
            mNetworkingAnalytics.logNetworkEvent(url, method, statusCode, requestHeaders, responseHeaders, durationMillis, requestBodySize, responseBodySize);
        }
    }

    @Override
    public void configureRequest(Request.Builder requestBuilder) {
        String userAgent = getUserAgent();

        // The null check keeps a null user agent from reaching HeaderUtils.lossyConvertToAscii.
        if (userAgent != null) {
            userAgent = HeaderUtils.lossyConvertToAscii(userAgent);
        }

        requestBuilder.header(HEADER_USER_AGENT, userAgent);
        requestBuilder.header(HEADER_SDK_VERSION, getSdkVersion());
        requestBuilder.header(HEADER_SDK_PLATFORM, getSdkPlatform());
    }

    /**
     * Gives each download the same header names as configureRequest and makes this object its
     * metrics callback, which is how finished downloads reach onFinished.
     */
    private void configureURLDownload(URLDownload urlDownload) {
        urlDownload.setNetworkMetrics(this);
        urlDownload.setRequestHeader(HEADER_USER_AGENT, getUserAgent());
        urlDownload.setRequestHeader(HEADER_SDK_VERSION, getSdkVersion());
        urlDownload.setRequestHeader(HEADER_SDK_PLATFORM, getSdkPlatform());
    }

    private String getUserAgent() {
        return UserAgent.INSTANCE.getUserAgent(mApplication);
    }

    /**
     * A fixed SDK version string, sent in the Richie-SDK-Version header.
     */
    private static String getSdkVersion() {
        return Integer.toString(119);
    }

    private static String getSdkPlatform() {
        return "android";
    }

    public UrlDownloadFactory getUrlDownloadFactory() {
        return this;
    }
}
