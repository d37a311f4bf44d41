/*
 * Turns MRAID notifications from ads into analytics events and hands them to the logger. A
 * notification must carry an adIdentifier. Its notificationType chooses the event name, and
 * createEventInfo copies adIdentifier, duration and url into the parameters.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.richiekit.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsMraidEventProcessor {
    static final String AD_IDENTIFIER_KEY = "adIdentifier";
    static final String NAME_KEY = "name";
    static final String PARAMETERS_KEY = "parameters";

    private final IAnalyticsLogger mAnalyticsUploader;

    AnalyticsMraidEventProcessor(@NonNull IAnalyticsLogger analyticsUploader) {
        mAnalyticsUploader = analyticsUploader;
    }

    void processAnalyticsEvent(@NonNull JSONObject mraidNotification) {
        if (!mraidNotification.has(AD_IDENTIFIER_KEY)) {
            Log.debug("Event does not have ad identifier, ignoring.");
            return;
        }

        try {
            // A missing notificationType makes getString throw; the catch below logs it and the
            // notification is dropped.
            String type = mraidNotification.getString("notificationType");
            Log.debug("Received notification of type: " + type);

            // "richie.analyticsevent" takes its name from the payload, the open-URL type is
            // recorded as ["click"], and any other type t becomes the one-element name [t].
            switch (type) {
                case "richie.analyticsevent":
                    processCustomAnalyticsNotification(mraidNotification);
                    break;
                case "fi.selbenix.openUrlNotification":
                    processAnalyticsNotification(mraidNotification, "click");
                    break;
                default:
                    processAnalyticsNotification(mraidNotification, type);
                    break;
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void processAnalyticsNotification(@NonNull JSONObject notification, @NonNull String eventName) {
        try {
            JSONArray array = new JSONArray();
            array.put(eventName);
            JSONObject eventInfo = createEventInfo(notification, array);
            mAnalyticsUploader.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(eventInfo));
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void processCustomAnalyticsNotification(@NonNull JSONObject notification){
        try {
            // A notification without a payload is dropped silently. Names get a "script" prefix,
            // so an event_name_path of ["video","play"] becomes ["script","video","play"].
            if (notification.has("payload")) {
                JSONArray eventNames = notification.getJSONObject("payload").getJSONArray("event_name_path");
                JSONArray fixedEventName = new JSONArray();
                fixedEventName.put(0, "script");
                for (int i = 0; i < eventNames.length(); i++) {
                    fixedEventName.put(eventNames.get(i));
                }
                JSONObject eventInfo = createEventInfo(notification, fixedEventName);
                mAnalyticsUploader.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(eventInfo));
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private @NonNull JSONObject createEventInfo(@NonNull JSONObject notification, @NonNull JSONArray eventName) throws JSONException {
        JSONObject eventInfo = new JSONObject();
        eventInfo.put(NAME_KEY, eventName);

        JSONObject parameters = new JSONObject();
        if (notification.has(AD_IDENTIFIER_KEY)) {
            parameters.put(AD_IDENTIFIER_KEY, notification.getString(AD_IDENTIFIER_KEY));
        }
        if (notification.has("duration")) {
            parameters.put("duration", notification.getDouble("duration"));
        }
        if (notification.has("url")) {
            parameters.put("url", notification.getString("url"));
        }
        // Empty parameters are left out. Through processAnalyticsEvent, adIdentifier is always
        // present, so parameters are always added there.
        if (parameters.length() > 0) {
            eventInfo.put(PARAMETERS_KEY, parameters);
        }

        return eventInfo;
    }
}
