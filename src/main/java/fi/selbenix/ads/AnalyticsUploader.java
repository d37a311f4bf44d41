/*
 * Collects analytics events, holds them until the event store exists, and every minute uploads
 * stored events as a gzipped JSON POST. start builds the store on the background executor. On the
 * main executor it then publishes the store, drains pending listeners and events, starts the timer
 * and informs plugins. onEventsSent uses the HTTP status to choose between deleting the batch,
 * resetting the store and keeping the events. pause flushes once and stops the timer, and resume
 * restarts it.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

class AnalyticsUploader implements IAnalyticsLogger {
    private static final long UPLOAD_TIMER_INTERVAL = 60 * 1000L; // One minute

    private final String mApplicationIdentifier;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    private final Executor mBackgroundExecutor;
    private final Executor mMainExecutor;
    private final String mAnalyticsProxyURL;
    private final IUrlDownloadQueue mUrlDownloadQueue;
    private final EventStorePlugin[] mEventStorePlugins;

    /**
     * The pending lists are filled only while mEventStore is null and are set to null after start
     * drains them.
     */
    private List<IAnalyticsUserTokenDownloader.TokenListener> mPendingTokenListeners;
    private List<Event> mPendingEvents;
    /**
     * Stays null until start's main-executor task runs; invalidate, flushEventQueue and
     * onEventsSent throw IllegalStateException before then.
     */
    private @Nullable AnalyticsEventStore mEventStore;
    private Handler mUploadHandler;

    AnalyticsUploader(@NonNull String applicationIdentifier,
                             @NonNull IAnalyticsUserTokenDownloader userTokenDownloader,
                             @NonNull Executor mainExecutor,
                             @NonNull Executor executor,
                             @NonNull String analyticsURL,
                             @NonNull IUrlDownloadQueue urlDownloadQueue,
                             @NonNull EventStorePlugin[] eventStorePlugins) {
        mApplicationIdentifier = applicationIdentifier;
        mUserTokenDownloader = userTokenDownloader;
        mBackgroundExecutor = executor;
        mMainExecutor = mainExecutor;
        mAnalyticsProxyURL = analyticsURL;
        mUrlDownloadQueue = urlDownloadQueue;
        mEventStorePlugins = eventStorePlugins;
    }

    @Nullable
    AnalyticsEventStore getEventStore() {
        return mEventStore;
    }

    void start(@NonNull Context context) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AnalyticsEventStore eventStore = new AnalyticsEventStore(
                    context,
                    mMainExecutor,
                    mBackgroundExecutor,
                    mApplicationIdentifier,
                    mUserTokenDownloader
                );
                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Assigning the store first makes the draining calls forward to it,
                        // instead of adding back into the lists being iterated.
                        mEventStore = eventStore;
                        updatePendingTokenListeners();
                        addPendingEvents();
                        startHandler();
                        // Plugins receive the store only after pending events have been passed to
                        // it.
                        for (EventStorePlugin eventStorePlugin : mEventStorePlugins) {
                            eventStorePlugin.onAnalyticsLoggerInitCompleted(mEventStore);
                        }
                    }
                });
            }
        });
    }

    /**
     * Throws if start has not finished; otherwise it behaves like pause.
     */
    void invalidate() {
        if (mEventStore == null) {
            throw new IllegalStateException("Event store does not exist");
        }
        pause();
    }

    void resume() {
        startHandler();
    }

    void pause() {
        // Nulling the handler lets startHandler create a fresh one on resume.
        if (mUploadHandler != null) {
            mUploadHandler.removeCallbacksAndMessages(null);
            mUploadHandler = null;
        }

        if (mEventStore != null) {
            // Plugins are asked to consolidate before the final flush.
            for (EventStorePlugin eventStorePlugin : mEventStorePlugins) {
                eventStorePlugin.onConsolidateEvents(mEventStore);
            }
            flushEventQueue();
        }
    }

    void getUserToken(@NonNull IAnalyticsUserTokenDownloader.TokenListener tokenListener) {
        if (mEventStore != null) {
            mEventStore.getUserToken(tokenListener);
        } else {
            if (mPendingTokenListeners == null) {
                mPendingTokenListeners = new ArrayList<>();
            }
            mPendingTokenListeners.add(tokenListener);
        }
    }

    @Override
    public void addAnalyticsEvent(@NonNull Event analyticsEvent) {
        if (mEventStore == null) {
            if (mPendingEvents == null) {
                mPendingEvents = new ArrayList<>();
            }
            mPendingEvents.add(analyticsEvent);
        } else {
            mEventStore.addEventInBackground(analyticsEvent);
        }
    }

    private void updatePendingTokenListeners() {
        if (mPendingTokenListeners != null && mPendingTokenListeners.size() > 0) {
            for (IAnalyticsUserTokenDownloader.TokenListener tokenListener : mPendingTokenListeners) {
                getUserToken(tokenListener);
            }
        }
        mPendingTokenListeners = null;
    }

    private void addPendingEvents() {
        if (mPendingEvents != null && mPendingEvents.size() > 0) {
            for (Event analyticsEvent : mPendingEvents) {
                addAnalyticsEvent(analyticsEvent);
            }
        }
        mPendingEvents = null;
    }

    /**
     * The guard makes repeated calls harmless. new Handler() binds to the calling thread's Looper,
     * so this must run on a looper thread. The first flush comes one minute after start, and each
     * run schedules the next.
     */
    private void startHandler() {
        if (mUploadHandler != null) {
            return;
        }

        mUploadHandler = new Handler();
        mUploadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flushEventQueue();
                mUploadHandler.postDelayed(this, UPLOAD_TIMER_INTERVAL);
            }
        }, UPLOAD_TIMER_INTERVAL);
    }

    private void flushEventQueue() {
        if (mEventStore == null) {
            throw new IllegalStateException("Event store does not exist");
        }
        mEventStore.getEvents(new AnalyticsEventStore.EventsResultListener() {
            @Override
            public void onResult(@NonNull AnalyticsEventStore.EventsResult eventsResult) {
                // An upload happens only when a token existed and the batch was built with at
                // least one event.
                if (eventsResult.highestEventNumber != AnalyticsEventStore.NO_EVENTS && eventsResult.events != null) {
                    sendEvents(eventsResult.events, eventsResult.highestEventNumber);
                } else {
                    Log.verbose("No events to send.");
                }
            }
        });
    }

    private void sendEvents(@NonNull JSONObject eventObject, long highestEventNumber) {
        @Nullable URL url = URLDownload.getUrlFromString(mAnalyticsProxyURL);
        if (url == null) {
            Log.error("Invalid URL.");
            return;
        }
        URLDownload urlDownload = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        urlDownload.setRequestMethod(URLDownload.RequestMethod.POST);
        urlDownload.setContentType("application/json");
        // The body is UTF-8 JSON, gzipped; if gzipping returns null, the upload is abandoned and
        // the events stay stored for the next tick.
        byte[] payload = Helpers.getGzippedBytes(eventObject.toString().getBytes(Charset.forName("UTF-8")));
        if (payload == null) {
            Log.error("Error gzipping events.");
            return;
        }
        urlDownload.setBytesToUpload(payload);
        urlDownload.setRequestHeader("Content-Encoding", "gzip");
        urlDownload.setReadTimeout(30 * 1000); // 30 seconds

        urlDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload download, boolean success, @Nullable Exception exception) {
                // The status code is passed on whatever the success flag says; onEventsSent
                // interprets it.
                onEventsSent(download.getHttpStatusCode(), highestEventNumber);
            }
        });
        mUrlDownloadQueue.queueDownload(urlDownload);
    }

    private void onEventsSent(int httpStatusCode, long highestEventNumber) {
        if (mEventStore == null) {
            throw new IllegalStateException("Event store does not exist.");
        }

        // Integer division groups codes into families: 204/100 = 2 deletes the batch, 401 is
        // checked before the 4xx branch and resets the store, other 4xx codes such as 400 also
        // delete the batch, and 503/100 = 5 keeps it.
        int statusCodeFamily = httpStatusCode / 100;
        if (statusCodeFamily == 2) {
            Log.debug("Events sent successfully.");
            mEventStore.deleteEvents(highestEventNumber);
        } else if (httpStatusCode == 401) {
            Log.warn("Unauthorized. Deleting all events and token.");
            // Once the database is recreated, a new token is requested; the store's in-memory
            // token was cleared, so saveUserToken accepts the new one.
            mEventStore.clearEventStore(new AnalyticsEventStore.CompletionListener() {
                @Override
                public void onComplete() {
                    mUserTokenDownloader.fetchUserToken();
                }
            });
        } else if (statusCodeFamily == 4) {
            Log.warn("Error sending data, status code: " + httpStatusCode);
            mEventStore.deleteEvents(highestEventNumber);
        } else { // Server error or no valid status code; events are kept
            Log.warn("Server error sending data, status code: " + httpStatusCode);
        }
    }
}
