/*
 * Holds the settings and the results of one HTTP request whose response body goes either to an
 * in-memory buffer or to a destination file. Callers set the method, headers, upload bytes,
 * timeouts and listener before queueing. The queue reads those settings, and package-level setters
 * and onProgressUpdate record the status, headers, ETag and byte counts while the request runs.
 * Each listener and metrics event is posted to the callback executor, and listener events are
 * dropped if the download is canceled by the time they run. The queue calls reset before each run,
 * then notifyListenerOnStart, then markDownloadStartTime.
 */
package fi.selbenix.richiekit;

import android.util.Base64;

import fi.selbenix.richiekit.interfaces.Cancelable;
import fi.selbenix.richiekit.interfaces.NetworkMetrics;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

public class URLDownload implements ProgressListener, Cancelable {

    /**
     * The queue's shared client uses these two timeouts too, so hasCustomTimeout compares against
     * them to decide whether a download needs its own client.
     */
    static final int DEFAULT_READ_TIME_OUT_IN_MS = 10000;
    /**
     * setMaxRetryCount stores this value as given and getMaxRetryCount returns it; no code in this
     * class reads it.
     */
    static final int DEFAULT_MAX_RETRY_COUNT = -1;
    static final int DEFAULT_CONNECT_TIME_OUT_IN_MS = 10000;
    private final URL mURL;
    private RequestMethod mRequestMethod;
    private boolean mCanTryResume;
    /**
     * Byte offset that is added to the response lengths whenever the status code is 206.
     */
    private long mRangeBeginValue;
    /**
     * A negative value makes getExpectedTotalContentLength report -1.
     */
    private long mExpectedContentLength = 0;
    /**
     * Counts only the bytes of the current response body, not bytes from earlier ranges.
     */
    private long mReceivedResponseLength = 0;
    private String mEtag;
    private String mContentType;
    private int mReadTimeout = DEFAULT_READ_TIME_OUT_IN_MS;
    private int mMaxRetryCount = DEFAULT_MAX_RETRY_COUNT;
    private int mConnectTimeout = DEFAULT_CONNECT_TIME_OUT_IN_MS;
    private boolean mCheckForFullFileInNextRetry;
    private int mHttpStatusCode;
    private final File mDestinationFile;
    /**
     * Used only when mDestinationFile is null; getDownloadedBytes refuses access otherwise.
     */
    private byte[] mDownloadedBytes;
    private byte[] mBytesToUpload;
    private final Executor mCallbackExecutor;
    private Listener mListener;
    private URLDownloadQueue mQueue;
    /**
     * reset clears this flag, so a download canceled earlier can be queued and run again.
     */
    private boolean mIsCanceled;
    private ResponseInterceptor mResponseInterceptor;
    private long mDownloadStartTime;
    private NetworkMetrics mMetricsListener;
    private Map<String, String> mRequestHeaders;
    private Map<String, String> mResponseHeaders;
    /**
     * Starts at 0, so the first progress update after a reset always notifies the listener.
     */
    private long mLastProgressUpdateTimestamp = 0L;

    /**
     * Create a new URLDownload for a specific URL which is downloaded to an in-memory buffer
     * @param url URL to download
     */
    public URLDownload(final URL url) {
        // A null destination file selects the in-memory buffer, and callbacks run on the main
        // thread.
        this(url, null, UiThreadExecutor.INSTANCE);
    }

    /**
     * Create a URLDownload for a specific URL.
     *
     * @param url The URL to download.
     * @param destinationFile The file to download to.
     */
    public URLDownload(final URL url, final File destinationFile) {
        this(url, destinationFile, UiThreadExecutor.INSTANCE);
    }

    /**
     * Create a URLDownload for a specific URL.
     *
     * @param url The URL to download.
     * @param destinationFile The file to download to.
     * @param callbackExecutor Executor on which the callbacks will be called.
     */
    public URLDownload(final URL url, final File destinationFile, final Executor callbackExecutor) {
        mURL = url;
        mCallbackExecutor = callbackExecutor;
        mRequestMethod = RequestMethod.GET;
        mCanTryResume = true;
        mDestinationFile = destinationFile;
        // The default interceptor reads a body for GET only on 200 or 206, and for any other
        // method on any 2xx status; for example a GET with 204 gives false, while a POST with 201
        // gives true.
        mResponseInterceptor = new ResponseInterceptor() {
            public boolean shouldDownloadBody(int statusCode, RequestMethod requestMethod, Map<String, String> headers) {
                switch (requestMethod) {
                    case GET: return statusCode == 200 || statusCode == 206;
                }
                return statusCode / 100 == 2;
            }
        };
    }

    /**
     * Logs a malformed URL and returns null instead of throwing, so callers must check for null.
     */
    public static URL getUrlFromString(String source) {
        try {
            return new URL(source);
        } catch (MalformedURLException exception) {
            Log.error(exception);
            return null;
        }
    }

    /**
     * Sets whether the download may be resumed.
     *
     * @param canTry true if resuming is allowed
     */
    public void setCanTryResume(boolean canTry) {
        mCanTryResume = canTry;
    }

    boolean canTryResume() {
        return mCanTryResume;
    }

    /**
     * Custom timeouts are the only reason checked here; the queue then builds a derived client for
     * this download.
     */
    boolean needsCustomClient() {
        return hasCustomTimeout();
    }


    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    void setRangeBeginValue(long value) {
        mRangeBeginValue = value;
    }

    void setExpectedContentLength(long value) {
        mExpectedContentLength = value;
    }

    public URL getURL() {
        return mURL;
    }

    public void setBytesToUpload(byte[] mBytesToUpload) {
        this.mBytesToUpload = mBytesToUpload;
    }

    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    /**
     * The map is created on first use; a null value removes the key. Keys match exactly, so names
     * that differ only in case are stored as separate headers.
     */
    public void setRequestHeader(String key, String value) {
        if (mRequestHeaders == null) {
            mRequestHeaders = new HashMap<>();
        }
        if (value != null) {
            mRequestHeaders.put(key, value);
        } else {
            mRequestHeaders.remove(key);
        }
    }

    /**
     * Exact-case lookup, unlike getResponseHeader.
     */
    public String getRequestHeader(String key) {
        if (mRequestHeaders != null) {
            return mRequestHeaders.get(key);
        }
        return null;
    }

    public interface ResponseInterceptor {
        public boolean shouldDownloadBody(int statusCode, RequestMethod requestMethod, Map<String, String> headers);
    }

    public ResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    public void setResponseInterceptor(ResponseInterceptor interceptor) {
        mResponseInterceptor = interceptor;
    }

    int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public void setMaxRetryCount(int count) {
        mMaxRetryCount = count;
    }

    int getReadTimeout() {
        return mReadTimeout;
    }

    public void setReadTimeout(int value) {
        mReadTimeout = value;
    }

    int getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setConnectTimeout(int value) {
        mConnectTimeout = value;
    }

    boolean checkForFullFileInNextRetry() {
        return mCheckForFullFileInNextRetry;
    }

    void setCheckForFullFileInNextRetry(boolean value) {
        mCheckForFullFileInNextRetry = value;
    }

    private long getExpectedContentLength() {
        return mExpectedContentLength;
    }

    /**
     * Returns the expected (total) content length in bytes. This is value can be compared to the
     * value returned by {@link #getReceivedTotalLength()} to check if download is complete.
     *
     * @return Expected total content length in bytes, or -1 if it is not known
     */
    public long getExpectedTotalContentLength() {
        // With a range start of 1000, status 206 and a length of 500 this gives 1500; with status
        // 200 it gives 500; any negative length gives -1 whatever the status.
        long length = getExpectedContentLength();
        if (length < 0) {
            return -1;
        }
        if (getHttpStatusCode() == 206) {
            return mRangeBeginValue + length;
        }
        return length;
    }

    void setQueue(URLDownloadQueue queue) {
        mQueue = queue;
    }

    public void setRequestMethod(RequestMethod method) {
        mRequestMethod = method;
    }

    RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public enum RequestMethod {
        GET,
        POST,
        DELETE
    }

    public abstract static class Listener {
        public void onStart(URLDownload urlDownload) {}
        public void onReceivedResponse(URLDownload urlDownload) {}
        public void onDownloadProgress(URLDownload urlDownload) {}
        public void onCompletion(URLDownload urlDownload, boolean result, Exception exception) {}
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public File getDestinationFile() {
        return mDestinationFile;
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }

    /**
     * Cancels the download.
     */
    public void cancel() {
        // A second cancel returns here, so the queue is asked to cancel only once.
        if (isCanceled()) {
            return;
        }

        mIsCanceled = true;

        // A download that was never queued only gets its flag set.
        if (mQueue != null) {
            mQueue.cancelDownload(this);
        }
    }

    public long getReceivedTotalLength() {
        // Same offset rule as getExpectedTotalContentLength: 400 bytes received after a range
        // start of 1000 with status 206 gives 1400.
        long length = mReceivedResponseLength;
        if (getHttpStatusCode() == 206) {
            return mRangeBeginValue + length;
        }
        return length;
    }

    /**
     * Only the received count is cleared; the range start and the expected length are kept.
     */
    public void resetResponseLengthForResume() {
        mReceivedResponseLength = 0;
    }

    public long getReceivedResponseLength() {
        return mReceivedResponseLength;
    }

    /**
     * Goes through getDownloadedBytes, so it throws when a destination file is set and returns an
     * empty string when nothing was downloaded.
     */
    public String getResponseAsUTF8String() {
        byte[] data = getDownloadedBytes();
        return new String(data, Charset.forName("UTF-8"));
    }

    void setHttpStatusCode(int code) {
        mHttpStatusCode = code;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    void setDownloadedBytes(byte[] downloadData) {
        mDownloadedBytes = downloadData;
    }

    public byte[] getDownloadedBytes() {
        if (mDestinationFile != null) {
            throw new IllegalStateException("Downloaded bytes shouldn't be accessed when destination file has been set.");
        }
        if (mDownloadedBytes != null) {
            return mDownloadedBytes;
        }
        // An empty array rather than null, so callers need no null check.
        return new byte[0];
    }

    /**
     * Clears only the per-run results and the cancel flag; headers, range start, ETag and expected
     * length survive into the next run.
     */
    void reset() {
        mReceivedResponseLength = 0;
        mHttpStatusCode = 0;
        mIsCanceled = false;
        mDownloadStartTime = 0;
        mDownloadedBytes = null;
        mLastProgressUpdateTimestamp = 0;
    }

    void setEtag(String eTag) {
        mEtag = eTag;
    }

    public String getEtag() {
        return mEtag;
    }

    @Override
    public String toString() {
        return "URLDownload@" + Integer.toHexString(super.hashCode()) + "{mURL=" + mURL + "}";
    }

    @Override
    public void onProgressUpdate(long bytesTransferred, long contentLength) {
        // The raw values are stored on every update, even when the callback below is skipped, so
        // the getters stay current.
        mReceivedResponseLength = bytesTransferred;
        mExpectedContentLength = contentLength;

        long progressUpdateTimestamp = System.currentTimeMillis();
        // Limits progress callbacks to one per 100 ms; updates at t, t+50 and t+120 ms notify at t
        // and t+120 only.
        if (progressUpdateTimestamp - mLastProgressUpdateTimestamp > 100) {
            notifyListenerOnDownloadProgress();
            mLastProgressUpdateTimestamp = progressUpdateTimestamp;
        }
    }

    boolean hasCustomTimeout() {
        // A timeout set back to its default value counts as not custom.
        return (mConnectTimeout != DEFAULT_CONNECT_TIME_OUT_IN_MS) || (mReadTimeout != DEFAULT_READ_TIME_OUT_IN_MS);
    }

    void markDownloadStartTime() {
        mDownloadStartTime = System.nanoTime();
    }

    void notifyMetricsListener() {
        if (mMetricsListener == null) {
            return;
        }

        // Nanoseconds divided by 1,000,000 give milliseconds; markDownloadStartTime must have run
        // for this attempt, since reset sets the start to 0.
        final long duration = (System.nanoTime() - mDownloadStartTime) / 1000000;

        // The received length is read when the task runs on the callback executor, not when it is
        // scheduled.
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mMetricsListener.onFinished(getURL(),
                    requestMethodString(),
                    getHttpStatusCode(),
                    getRequestHeaders(),
                    getResponseHeaders(),
                    duration,
                    getNumBytesToSend(),
                    mReceivedResponseLength);
            }
        });
    }

    void notifyListenerOnDownloadComplete(final boolean success, final Exception e) {
        Log.verbose("notifyListenerOnDownloadComplete, success: %s", success);
        // The cancel check runs on the callback executor, so a cancel made after this call but
        // before the task runs still suppresses the completion event; a listener must be set
        // before the download is queued.
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    Log.warn("download already canceled, event ignored");
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onCompletion(URLDownload.this, success, e);
            }
        });
    }

    void notifyListenerOnReceivedResponse() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    return;
                }

                Assertions.assertTrue(mListener != null);
                mListener.onReceivedResponse(URLDownload.this);
            }
        });
    }

    void notifyListenerOnDownloadProgress() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    Log.warn("download canceled, event ignored");
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onDownloadProgress(URLDownload.this);
            }
        });
    }

    void notifyListenerOnStart() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onStart(URLDownload.this);
            }
        });
    }

    /**
     * Supplies the method name passed to the metrics listener.
     */
    String requestMethodString() {
        switch (mRequestMethod) {
            case GET:
                return "GET";
            case POST:
                return "POST";
            case DELETE:
                return "DELETE";
        }
        throw new IllegalStateException("Unsupported request method " + mRequestMethod);
    }

    String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setBasicAuthentication(String username, String password) {
        setBasicAuthentication(username, password, Charset.forName("UTF-8"));
    }

    public void setBasicAuthentication(String username, String password, Charset encoding) {
        // The header is not set when either value is null.
        if (username == null || password == null) {
            Log.warn("Username or password is nil");
            return;
        }

        // The name and password are joined with a colon, encoded in the given charset and
        // Base64-encoded without line breaks; this replaces any earlier Authorization header,
        // including one set by setBearerToken.
        String credentials = username + ":" + password;
        setRequestHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(encoding), Base64.NO_WRAP));
    }

    public void setBearerToken(String bearerToken) {
        // Uses the same Authorization key as basic authentication, so whichever is called last
        // wins.
        setRequestHeader("Authorization", "Bearer " + bearerToken);
    }

    public void setNetworkMetrics(NetworkMetrics listener) {
        mMetricsListener = listener;
    }

    Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    void setResponseHeaders(Map<String, String> headers) {
        mResponseHeaders = headers;
    }

    Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    /**
     * Matches names without regard to case, using Locale.US, and returns the first match in the
     * map's iteration order; the key must not be null.
     */
    public String getResponseHeader(String key) {
        if (mResponseHeaders == null) {
            return null;
        }

        for (Map.Entry<String, String> entry : mResponseHeaders.entrySet()) {
            String entryKey = entry.getKey();
            if (entryKey != null && entryKey.toLowerCase(Locale.US).equals(key.toLowerCase(Locale.US))) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Reported to the metrics listener; 0 when there is no upload body.
     */
    private long getNumBytesToSend() {
        if (mBytesToUpload != null) {
            return mBytesToUpload.length;
        } else {
            return 0;
        }
    }

}
