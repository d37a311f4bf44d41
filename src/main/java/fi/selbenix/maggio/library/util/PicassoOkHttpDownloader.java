/*
 * Implements Picasso's Downloader over OkHttp, choosing cache rules from Picasso's network policy
 * and the current connectivity, and reporting each network-served response to NetworkMetrics. The
 * static helpers build an OkHttp Cache in an app cache subdirectory sized at 2% of its filesystem,
 * clamped to between 5 and 50 MB. load executes the request synchronously and hands Picasso the
 * body stream; shutdown closes the client's cache if it has one.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import fi.selbenix.richiekit.HeaderUtils;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.interfaces.NetworkMetrics;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public final class PicassoOkHttpDownloader implements Downloader {

    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024; // 5MB
    private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MB
    private static final String PICASSO_CACHE = "picasso-cache";

    /**
     * Taken from the client and null when the client has no cache; only shutdown uses it.
     */
    private final Cache mCache;
    private final Call.Factory mClient;
    private final NetworkMetrics mNetworkMetrics;
    private final NetworkStateProvider mNetworkStateProvider;

    public PicassoOkHttpDownloader(final OkHttpClient client, final NetworkMetrics networkMetrics, final NetworkStateProvider networkStateProvider) {
        mClient = client;
        mCache = client.cache();
        mNetworkMetrics = networkMetrics;
        mNetworkStateProvider = networkStateProvider;
    }


    private static File defaultCacheDir(final Context context) {
        return cacheDir(context, PICASSO_CACHE);
    }

    private static File cacheDir(final Context context, final String cacheName) {
        final File cache = new File(context.getApplicationContext().getCacheDir(), cacheName);
        if (!cache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cache.mkdirs();
        }
        return cache;
    }

    private static long calculateDiskCacheSize(final File dir) {
        // Starts at the minimum so a path StatFs rejects still yields 5 MB. Example: a 32 GiB
        // filesystem gives 2%, about 655 MiB, clamped to 50 MB; a 100 MiB one gives 2 MiB, raised
        // to 5 MB.
        long size = MIN_DISK_CACHE_SIZE;

        try {
            final StatFs statFs = new StatFs(dir.getAbsolutePath());

            final long availableBytes;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Block count times block size is the filesystem's total size, not its free space.
                availableBytes = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            } else {
                // The long cast keeps the product of the two int values from overflowing.
                availableBytes = statFs.getBlockCount() * (long) statFs.getBlockSize();
            }

            // Target 2% of the total space.
            size = availableBytes / 50;
        } catch (final IllegalArgumentException ignored) {
        }

        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    /* package private */
    static Cache createDefaultCache(final Context context) {
        // The default cache always uses the fixed picasso-cache directory; createCache does the
        // same with a caller-chosen name.
        final File cacheDir = defaultCacheDir(context);
        final long size = calculateDiskCacheSize(cacheDir);
        return new Cache(cacheDir, size);
    }

    public static Cache createCache(final Context context, final String cacheName) {
        final File cacheDir = cacheDir(context, cacheName);
        final long size = calculateDiskCacheSize(cacheDir);
        return new Cache(cacheDir, size);
    }

    @Override
    public final Response load(final Uri uri, final int networkPolicy) throws IOException {
        // With no connection the request is served only from cache, whatever the policy.
        final CacheControl cacheControl = createCacheControl(networkPolicy, mNetworkStateProvider.isInternetConnectionAvailable());

        final Request.Builder builder = new Request.Builder().url(uri.toString());
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }

        mNetworkMetrics.configureRequest(builder);
        final Request request = builder.build();

        final long startTs = Helpers.getDateAsSeconds();
        // execute blocks the calling thread until the response headers arrive.
        final okhttp3.Response response = mClient.newCall(request).execute();
        final int responseCode = response.code();
        final long durationSeconds = Helpers.getDateAsSeconds() - startTs;

        // cacheResponse is non-null whenever the cache took part, including a conditional request
        // revalidated over the network, so such responses are not reported to metrics.
        final boolean fromCache = response.cacheResponse() != null;

        if (!fromCache) {
            postMetrics(uri, request, response, responseCode, durationSeconds);
        }

        if (responseCode >= 300) {
            // The body is closed before throwing so the connection is released; any status from
            // 300 up, including a redirect the client did not follow, is treated as an error.
            response.body().close();
            throw new ResponseException(responseCode + " " + response.message(), networkPolicy, responseCode);
        }

        final ResponseBody body = response.body();
        // contentLength is -1 when unknown; the caller receives the open stream and must close it.
        return new Response(body.byteStream(), fromCache, body.contentLength());
    }

    /**
     * Returns null, leaving OkHttp's default caching, only when online with policy 0. Example:
     * online with NO_CACHE set gives a no-cache directive that skips reading the disk cache but
     * still stores the response.
     */
    private static CacheControl createCacheControl(final int networkPolicy, final boolean networkAvailable) {
        final CacheControl cacheControl;
        if (!networkAvailable) {
            cacheControl = CacheControl.FORCE_CACHE;
        } else if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                final CacheControl.Builder builder = new CacheControl.Builder();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore();
                }
                cacheControl = builder.build();
            }
        } else {
            cacheControl = null;
        }
        return cacheControl;
    }

    private void postMetrics(final Uri uri, final Request request, final okhttp3.Response response, final int responseCode, final long durationSeconds) {
        final URL url = getUrl(uri);
        // A URI that does not parse as a java.net.URL is logged and skips metrics.
        if (url == null) {
            return ;
        }

        mNetworkMetrics.onFinished(url, request.method(), responseCode,
                HeaderUtils.getFlattenedHeaderFields(request.headers().toMultimap()),
                HeaderUtils.getFlattenedHeaderFields(response.headers().toMultimap()),
                durationSeconds, getBytesSent(request), response.body().contentLength());
    }

    private static long getBytesSent(final Request request) {
        // Zero when there is no body, as for a GET; contentLength itself may be -1 when unknown.
        long bytesSent = 0;
        try {
            final RequestBody requestBody = request.body();
            if (requestBody != null) {
                bytesSent = requestBody.contentLength();
            }
        } catch (final Exception e) {
            Log.error(e);
        }
        return bytesSent;
    }

    private static URL getUrl(final Uri uri) {
        try {
            return new URL(uri.toString());
        } catch (final Exception e) {
            Log.error(e);
            return null;
        }
    }

    public final void shutdown() {
        if (mCache != null) {
            try {
                mCache.close();
            } catch (IOException e) {
            }
        }
    }
}
