/*
 * Routes messages from ad web content, named by a base string such as "mraid.open", to handlers.
 * handleEventMessage parses the parameter JSON, adds the ad identifier, pulls out the optional
 * payload object and switches on the base; bases not listed are ignored. Handlers report to
 * analytics through the optional AnalyticsMraidEventProcessor, call MraidSystemEvents for system
 * actions, read or write the KeyValueStore, or forward to MraidNativeRequest. Replies return as
 * richie.sdk.executeCallback(id, result) scripts through the CallbackHandler; requests needing a
 * reply are dropped while no handler is set.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fi.selbenix.richiekit.Log;

import org.json.JSONException;
import org.json.JSONObject;

class RichieMraidEventProcessor {
    /**
     * Receives the JavaScript call string built for get-parameter and native-request replies.
     */
    interface CallbackHandler {
        void onCallback(String script);
    }

    /**
     * Returning true cancels an mraid.open before analytics and opening, unless the target is
     * "browser".
     */
    interface UrlInterceptor {
        boolean shouldSkipOpeningUrl(String url);
    }

    /**
     * Payload field read by the playVideo and storePicture handlers.
     */
    private static final String DATA_KEY = "data";

    static final String RICHIE_ANALYTICS_EVENT = "richie.analyticsevent";
    static final String RICHIE_OPEN_URL = "fi.selbenix.openUrlNotification";

    static final String SUBMIT_FORM_EVENT_KEY = "form";

    static final String URL_KEY = "url";
    static final String DURATION_KEY = "duration";
    static final String TARGET_KEY = "target";
    static final String IMPRESSION_KEY = "impression";
    static final String NOTIFICATION_TYPE_KEY = "notificationType";
    static final String PAYLOAD_KEY = "payload";

    /**
     * Null when no analytics logger was given; sendEventToAnalytics then does nothing.
     */
    private final AnalyticsMraidEventProcessor mAnalyticsMraidEventProcessor;
    private final KeyValueStore mGlobalParametersStore;
    private final MraidNativeRequest mMraidNativeRequest;

    private CallbackHandler mCallbackHandler;
    private UrlInterceptor mUrlInterceptor;

    RichieMraidEventProcessor(IAnalyticsLogger analyticsLogger, KeyValueStore globalParametersStore, MraidNativeRequest mraidNativeRequest) {
        if (analyticsLogger != null) {
            mAnalyticsMraidEventProcessor = new AnalyticsMraidEventProcessor(analyticsLogger);
        } else {
            mAnalyticsMraidEventProcessor = null;
        }

        mGlobalParametersStore = globalParametersStore;
        mMraidNativeRequest = mraidNativeRequest;
    }

    void setCallbackHandler(CallbackHandler callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    void setUrlInterceptor(UrlInterceptor urlInterceptor) {
        mUrlInterceptor = urlInterceptor;
    }

    /**
     * The callback argument is only logged; replies are matched by the "requestIdentifier" in the
     * parameters instead.
     */
    void handleEventMessage(String base, String params, String callback, String adIdentifier, @NonNull Context context) {
        Log.debug("Base: " + base);
        Log.debug("Parameters: " + params);
        Log.debug("Callback: " + callback);

        final JSONObject parameters;
        final JSONObject payload;

        try {
            // Malformed parameters, or a "payload" that is not an object, abort the whole message
            // after logging.
            parameters = new JSONObject(params);

            if (adIdentifier != null) {
                // Adds the ad identifier to every analytics event, replacing any "adIdentifier"
                // the content sent.
                parameters.put("adIdentifier", adIdentifier);
            }

            if (parameters.has(PAYLOAD_KEY)) {
                payload = parameters.getJSONObject(PAYLOAD_KEY);
            } else {
                payload = null;
            }
        } catch (Exception e) {
            Log.error(e.toString());
            return;
        }

        switch (base) {
            // Analytics tracking events with payload
            case RICHIE_ANALYTICS_EVENT:
                handleAnalyticsEvent(parameters);
                break;

            case "richie.submitForm":
                handleSubmitForm(parameters);
                break;

            // System events
            case "mraid.createCalendarEvent":
                handleCalendarEvent(context, parameters, payload);
                break;
            case "mraid.playVideo":
                handlePlayVideo(context, parameters, payload);
                break;
            case "mraid.storePicture":
                handleStorePicture(context, parameters, payload);
                break;
            case "mraid.open":
                handleOpenUrl(context, parameters, payload);
                break;

            // Custom events
            case "richie.setGlobalPersistedParameter":
                handleSetGlobalPersistedParameter(payload);
                break;
            case "richie.getGlobalPersistedParameter":
                handleGetGlobalPersistedParameter(parameters, payload);
                break;
            case "richie.nativeRequest":
                handleNativeRequest(parameters, payload);
                break;
        }
    }

    void postMraidOpenUrl(String url, String adIdentifier, @NonNull Context context) {
        // Builds the same JSON ad content would send, so interception and analytics apply too.
        // Example: url a"b gives {"payload":{"url":"a\"b"}}; a null url becomes the string "null".
        handleEventMessage("mraid.open", "{\"payload\":{\"url\":" + JSONObject.quote(String.valueOf(url)) + "}}", "", adIdentifier, context);
    }

    private void handleSetGlobalPersistedParameter(@Nullable JSONObject payload) {
        if (payload == null) {
            return;
        }

        try {
            String key = payload.getString("key");

            // isNull is true both for a missing "value" and for JSON null, so either case stores
            // null for the key.
            if (!payload.isNull("value")) {
                String value = payload.getString("value");

                // "max-age" is passed as a double; how the store uses it is up to KeyValueStore.
                if (payload.has("max-age")) {
                    double maxAge = payload.getDouble("max-age");
                    mGlobalParametersStore.set(key, value, maxAge);
                } else {
                    mGlobalParametersStore.set(key, value);
                }
            } else {
                mGlobalParametersStore.set(key, null);
            }
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    private void handleGetGlobalPersistedParameter(JSONObject parameters, @Nullable JSONObject payload) {
        // Without a callback handler the lookup is skipped because the reply could not be
        // delivered.
        if ((payload == null) || (mCallbackHandler == null)) {
            return;
        }

        String key;
        int requestIdentifier;

        try {
            key = payload.getString("key");
            // The request identifier comes from the top-level parameters, not the payload.
            requestIdentifier = parameters.getInt("requestIdentifier");
        } catch (JSONException e) {
            Log.error(e);
            return;
        }

        String value = mGlobalParametersStore.get(key);

        JSONObject result = new JSONObject();

        try {
            result.put("value", value != null ? value : JSONObject.NULL);
        } catch (JSONException e) {
            Log.error(e);
            return;
        }

        // The result object is sent as a quoted string. Example: id 7 and value abc give
        // richie.sdk.executeCallback(7, "{\"value\":\"abc\"}"); a missing key gives
        // {"value":null}.
        String callback = JSONObject.quote(result.toString());

        String executeCallback =
                "richie.sdk.executeCallback(" +
                        requestIdentifier +
                        ", " +
                        callback +
                        ")";

        mCallbackHandler.onCallback(executeCallback);
    }

    private void handleNativeRequest(JSONObject parameters, @Nullable JSONObject payload) {
        if ((payload == null) || (mCallbackHandler == null)) {
            return;
        }

        final int requestIdentifier;

        try {
            requestIdentifier = parameters.getInt("requestIdentifier");
        } catch (JSONException e) {
            Log.error(e);
            return;
        }

        // Unlike the get handler, the native result is inserted unquoted, so it must already be a
        // valid script expression; the reply may arrive later and uses the captured identifier.
        mMraidNativeRequest.handleNativeRequest(payload, result -> {
            String executeCallback =
                    "richie.sdk.executeCallback(" +
                            requestIdentifier +
                            ", " +
                            result +
                            ")";

            mCallbackHandler.onCallback(executeCallback);
        });
    }

    private void handleAnalyticsEvent(JSONObject parameters) {
        try {
            // A notificationType sent by the content is kept; only a missing one defaults to the
            // analytics event name.
            if (!parameters.has(NOTIFICATION_TYPE_KEY)) {
                parameters.put(NOTIFICATION_TYPE_KEY, RICHIE_ANALYTICS_EVENT);
            }

            sendEventToAnalytics(parameters);
        } catch (Exception e) {
            Log.warn(e.toString());
        }
    }

    private void handleSubmitForm(JSONObject parameters) {
        try {
            // Form submissions always overwrite any notificationType from the content.
            parameters.put(NOTIFICATION_TYPE_KEY, SUBMIT_FORM_EVENT_KEY);
            sendEventToAnalytics(parameters);
        } catch (Exception e) {
            Log.warn(e.toString());
        }
    }

    private void handleCalendarEvent(Context context, JSONObject parameters, JSONObject payload) {
        try {
            // Analytics is sent even when the payload is missing; the missing payload is logged
            // afterwards.
            parameters.put(NOTIFICATION_TYPE_KEY, "addcalendarevent");
            sendEventToAnalytics(parameters);
        } catch (Exception e) {
            Log.error(e.toString());
        }

        if (payload == null) {
            Log.error("No payload received.");
            return;
        }

        MraidSystemEvents.createCalendarEvent(payload, context);
    }

    private void handlePlayVideo(Context context, JSONObject parameters, JSONObject payload) {
        try {
            parameters.put(NOTIFICATION_TYPE_KEY, "playvideo");
            sendEventToAnalytics(parameters);

            if (payload != null) {
                // A payload without "data" throws here, after the analytics event has already been
                // sent.
                MraidSystemEvents.playVideo(payload.getString(DATA_KEY), context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void handleStorePicture(Context context, JSONObject parameters, JSONObject payload) {
        try {
            parameters.put(NOTIFICATION_TYPE_KEY, "storepicture");

            this.sendEventToAnalytics(parameters);

            if (payload != null) {
                MraidSystemEvents.storePicture(payload.getString(DATA_KEY), context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void handleOpenUrl(Context context, JSONObject parameters, JSONObject payload) {
        try {
            String urlString = "";

            String target = null;

            if (payload != null) {
                urlString = payload.getString("url");

                if (payload.has("target")) {
                    target = payload.getString("target");
                }

                // A URL is skipped only when an interceptor is set, the target is not "browser"
                // (an absent target counts as not browser) and the interceptor agrees; skipped
                // URLs send no analytics.
                if ((mUrlInterceptor != null) && (!"browser".equals(target)) && mUrlInterceptor.shouldSkipOpeningUrl(urlString)) {
                    return;
                }
            }

            // Without a payload nothing is sent or opened, so this key has no visible effect.
            parameters.put(NOTIFICATION_TYPE_KEY, RICHIE_OPEN_URL);

            if (payload != null) {
                parameters.put(URL_KEY, urlString);

                sendEventToAnalytics(parameters);

                MraidSystemEvents.openUrl(urlString, target, context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void sendEventToAnalytics(JSONObject parameters) {
        if (mAnalyticsMraidEventProcessor == null) {
            return;
        }

        mAnalyticsMraidEventProcessor.processAnalyticsEvent(parameters);
    }
}
