/*
 * Runs downloads through one OkHttp client, keeping a deque of waiting downloads and a list of
 * running ones. Every change to these collections is posted to the background executor, so with
 * the default single thread the changes happen one at a time and in order. startNextDownload takes
 * waiting downloads from the head while running slots are free, then for each one builds a
 * request, picks a client and enqueues the call with a CallbackProcessor. onDownloadCompleted
 * frees a slot and starts the next download. cancelDownload, reached through URLDownload.cancel,
 * removes a download from both collections and cancels its OkHttp calls.
 */
package fi.selbenix.richiekit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;
import fi.selbenix.richiekit.interfaces.UrlDownloadFactory;

import java.io.File;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Download queue is responsible for downloading data, files etc from webserver. The queue respects
 * order but maximum number of concurrent downloads is configurable.
 *
 * All queue manipulation runs on the background executor. Callbacks via
 * {@link URLDownload.Listener} are called on the download's callback executor.
 */
public class URLDownloadQueue implements CallbackProcessor.Listener, IUrlDownloadQueue {
    /**
     * Upper bound on running downloads; setMaxConcurrentDownloads keeps it at 1 or more.
     */
    private int mMaxConcurrency = 10;
    private final Deque<URLDownload> mURLDownloads;
    private final List<URLDownload> mRunningURLDownloads;
    private final String mName;
    private final OkHttpClient mOkHttpClient;
    private UrlDownloadFactory mUrlDownloadFactory;
    private Executor mBackgroundExecutor;
    /**
     * The default executor has one thread. All deque and list changes are serialized on it; the
     * collections are concurrent so that toString() can read them from any thread.
     */
    public URLDownloadQueue(String name) {
        this(name, Executors.newSingleThreadExecutor());
    }

    public URLDownloadQueue(String name, Executor executor) {
        mName = name;
        mBackgroundExecutor = executor;

        mUrlDownloadFactory = new UrlDownloadFactory() {
            public URLDownload downloadToMemory(URL URL) {
                return new URLDownload(URL);
            }

            public URLDownload downloadToFile(URL downloadURL, File destination) {
                return new URLDownload(downloadURL, destination);
            }
        };

        mURLDownloads = new ConcurrentLinkedDeque<>();
        mRunningURLDownloads = new CopyOnWriteArrayList<>();


        // HTTP/2 is offered first, with HTTP/1.1 as the fallback.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));

        // Whether this interceptor is added depends on a global setting; when added, it comes
        // before the other network interceptors.
        if (!UrlDownloadQueueSettings.INSTANCE.isCertificatePinningDisabled()) {
            clientBuilder.addNetworkInterceptor(new AppdataPinningInterceptor());
        }

        // In OkHttp, network interceptors run for each network request, including redirects, while
        // application interceptors run once around the whole call. The default timeouts here match
        // the URLDownload constants that hasCustomTimeout compares against.
        mOkHttpClient = clientBuilder
            .addNetworkInterceptor(new SslRedirectInterceptor())
            .addNetworkInterceptor(new ProgressInterceptor())
            .addNetworkInterceptor(new AuthorizationKeepingInterceptor())
            .addInterceptor(new RetryInterceptor())
            .addInterceptor(new BodyDownloadInterceptor())
            .connectTimeout(URLDownload.DEFAULT_CONNECT_TIME_OUT_IN_MS, TimeUnit.MILLISECONDS)
            .readTimeout(URLDownload.DEFAULT_READ_TIME_OUT_IN_MS, TimeUnit.MILLISECONDS)
            .pingInterval(10, TimeUnit.SECONDS)
            .build();
    }

    public void setMaxConcurrentDownloads(int numDownloads) {
        // Values of zero or less are ignored with a warning, and the current limit stays.
        if (numDownloads <= 0) {
            Log.warn("1 is the minimum concurrency for URLDownloadQueue");
            return;
        }

        mMaxConcurrency = numDownloads;
    }

    @Override
    public OkHttpClient getHttpClient() {
        return mOkHttpClient;
    }

    private synchronized void startNextDownload() {
        // Each run starts at most one download and then posts itself again, so free slots fill one
        // by one. With a limit of 2, three waiting downloads and none running, the first run
        // starts A, the second starts B, and the third finds two running and stops; C waits for
        // onDownloadCompleted.
        mBackgroundExecutor.execute(() -> {
            if (mRunningURLDownloads.size() >= mMaxConcurrency) {
                return;
            }

            URLDownload URLDownload = mURLDownloads.pollFirst();
            if (URLDownload == null) {
                return;
            }

            // Canceled downloads still in the deque are dropped here, and the next one is tried.
            if (URLDownload.isCanceled()) {
                startNextDownload();
                return;
            }

            Request request = RequestFactory.createRequest(URLDownload);
            // The download counts as running before its call is enqueued, so later runs see the
            // slot as taken.
            mRunningURLDownloads.add(URLDownload);
            URLDownload.setQueue(URLDownloadQueue.this);

            OkHttpClient client;
            if (URLDownload.needsCustomClient()) {
                // newBuilder shares the base client's dispatcher and connection pool, so
                // cancelDownload still finds these calls through mOkHttpClient.dispatcher().
                OkHttpClient.Builder clientBuilder = mOkHttpClient.newBuilder();

                if (URLDownload.hasCustomTimeout()) {
                    clientBuilder.connectTimeout(URLDownload.getConnectTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(URLDownload.getReadTimeout(), TimeUnit.MILLISECONDS);
                }

                client = clientBuilder.build();
            } else {
                client = mOkHttpClient;
            }

            Log.debug("Starting download for URL: " + URLDownload.getURL());

            // The start time is marked here, so the metrics duration covers the network call.
            URLDownload.notifyListenerOnStart();
            URLDownload.markDownloadStartTime();
            Call downloadCall = client.newCall(request);
            downloadCall.enqueue(new CallbackProcessor(URLDownload, URLDownloadQueue.this));
            startNextDownload();
        });
    }

    public void setUrlDownloadFactory(UrlDownloadFactory factory) {
        mUrlDownloadFactory = factory;
    }

    public UrlDownloadFactory getUrlDownloadFactory() {
        return mUrlDownloadFactory;
    }

    @Override
    public synchronized void queueDownload(URLDownload URLDownload) {
        queueDownload(URLDownload, false);
    }

    @Override
    public synchronized void queueDownload(final URLDownload URLDownload, final boolean prioritize) {
        // reset runs on the executor before the download enters the deque; it clears any earlier
        // cancel flag. Prioritized downloads go to the head.
        mBackgroundExecutor.execute(() -> {
            URLDownload.setQueue(this);
            URLDownload.reset();
            if (prioritize) {
                mURLDownloads.addFirst(URLDownload);
            } else {
                mURLDownloads.addLast(URLDownload);
            }
            startNextDownload();
        });
    }

    @Override
    public synchronized void prioritizeDownloadWithCancellationOfPreviousInstances(final URLDownload URLDownload) {
        mBackgroundExecutor.execute(() -> {
            // Only waiting downloads with an equal URL are canceled; running ones go on. Each
            // cancel posts a removal task, and with a single-thread executor those tasks run
            // before the queueDownload task posted below.
            List<URLDownload> downloadsCopy = new ArrayList<>(mURLDownloads);
            for (URLDownload download : downloadsCopy) {
                if (download.getURL().equals(URLDownload.getURL())) {
                    download.cancel();
                }
            }
            queueDownload(URLDownload, true);
        });
    }

    @Override
    public synchronized void cancelAllDownloads() {
        mBackgroundExecutor.execute(() -> {
            // Both collections are copied and cleared before anything is canceled, so the
            // cancelDownload tasks that follow find nothing left to remove but still cancel the
            // matching OkHttp calls.
            ArrayList<URLDownload> queuedDownloads = new ArrayList<>(mURLDownloads);
            ArrayList<URLDownload> runningDownloads = new ArrayList<>(mRunningURLDownloads);
            mURLDownloads.clear();
            mRunningURLDownloads.clear();
            for (URLDownload URLDownload : runningDownloads) {
                URLDownload.cancel();
            }

            for (URLDownload URLDownload : queuedDownloads) {
                URLDownload.cancel();
            }
        });
    }

    @Override
    public void onDownloadCompleted(URLDownload URLDownload) {
        mBackgroundExecutor.execute(() -> {
            // Frees the slot, then tries to fill it.
            mRunningURLDownloads.remove(URLDownload);
            startNextDownload();
        });

    }

    void cancelDownload(final URLDownload downloadToCancel) {
        mBackgroundExecutor.execute(() -> {
            // Both the waiting and the running calls of the shared dispatcher are searched, since
            // derived clients use the same dispatcher.
            List<Call> queuedCalls = mOkHttpClient.dispatcher().queuedCalls();
            cancelCalls(downloadToCancel, queuedCalls);

            List<Call> runningCalls = mOkHttpClient.dispatcher().runningCalls();
            cancelCalls(downloadToCancel, runningCalls);
            Log.debug("Canceling download for URL: " + downloadToCancel.getURL());
            mRunningURLDownloads.remove(downloadToCancel);
            mURLDownloads.remove(downloadToCancel);
        });
    }

    private static void cancelCalls(URLDownload downloadToCancel, List<Call> calls) {
        for (Call call : calls) {
            Object tag = call.request().tag();
            // A call matches when its request tag equals the download.
            if (tag != null && tag.equals(downloadToCancel)) {
                call.cancel();
            }
        }
    }

    @Override
    public String toString() {
        // Reads the concurrent collections directly, so it can be called from any thread while the
        // queue is changing.
        return "URLDownloadQueue{" +
            "mURLDownloads=" + mURLDownloads +
            ", mRunningURLDownloads=" + mRunningURLDownloads +
            ", mName='" + mName + '\'' +
            ", mOkHttpClient=" + mOkHttpClient +
            ", mUrlDownloadFactory=" + mUrlDownloadFactory +
            ", mMaxConcurrency=" + mMaxConcurrency +
            '}';
    }
}
