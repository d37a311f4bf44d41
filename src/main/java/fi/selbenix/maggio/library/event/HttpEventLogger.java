/*
 * Turns library events into HTTP analytics requests described by an HttpAnalyticsConfiguration.
 * Each event first gets device, app, advertising, timestamp, sign-in, global and external
 * attributes added to it. It is then matched by name against the configured requests. For each
 * match, attributes needing privacy consent are filtered out, the body is rendered, and the
 * request is queued on the download queue. Global attributes, external attributes and sign-in
 * state are mutable fields read on every event. onCreate should run before events so display, push
 * token and app info are filled in.
 */
package fi.selbenix.maggio.library.event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;
import android.view.Display;
import android.view.WindowManager;

import fi.selbenix.maggio.reader.util.AnalyticsUtils;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.AnalyticsContextProvider;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpEventLogger implements LibraryEventLogger, AnalyticsContextProvider {
    /**
     * An interface for accessing the publisher's privacy policy consent.
     */
    interface PrivacyPolicyConsent {
        boolean hasPrivacyPolicyConsent();
    }

    /**
     * Placeholder kept in the app info fields until onCreate reads the real values, and used as
     * the push token default.
     */
    private static final String UNKNOWN = "unknown";

    private Display mDisplay;
    private String mFirebaseInstanceId;
    /**
     * Only this format is pinned to UTC in the constructor; the RFC 3339 one below keeps the
     * device time zone and prints its offset.
     */
    private final SimpleDateFormat mTimestampFormatDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US);
    private final SimpleDateFormat mTimestampFormatRFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
    private boolean mIsSignedIn;
    private JSONObject mGlobalAttributes;
    private Map<String, Object> mExternalAttributes;
    private String mVersionNumber = UNKNOWN;
    private String mAppName = UNKNOWN;
    private String mApplicationId = UNKNOWN;

    private final HttpAnalyticsConfiguration mAnalyticsConfiguration;
    private final String mAdvertisingIdentifier;
    private final boolean mIsLimitTrackingEnabled;
    private final IUrlDownloadQueue mDownloadQueue;
    private final String mUserAgent;
    /**
     * Asked on every request rather than once, so a consent change takes effect on the next event;
     * it is dereferenced unconditionally in createEventContext and must not be null.
     */
    private final PrivacyPolicyConsent mHasPrivacyPolicyConsent;

    public HttpEventLogger(HttpAnalyticsConfiguration analyticsConfiguration,
                           String advertisingIdentifier,
                           boolean isLimitTrackingEnabled,
                           IUrlDownloadQueue downloadQueue,
                           String userAgent,
                           PrivacyPolicyConsent hasPrivacyPolicyConsent) {
        mAnalyticsConfiguration = analyticsConfiguration;
        mAdvertisingIdentifier = advertisingIdentifier;
        mIsLimitTrackingEnabled = isLimitTrackingEnabled;
        mDownloadQueue = downloadQueue;
        mUserAgent = userAgent;
        mHasPrivacyPolicyConsent = hasPrivacyPolicyConsent;

        mTimestampFormatDefault.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    @SuppressLint("HardwareIds")
    public void onCreate(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            mDisplay = wm.getDefaultDisplay();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Because the default is non-null, this field is only null before onCreate, and until then
        // FirebaseInstanceId is left out of events.
        mFirebaseInstanceId = preferences.getString("push_instance_token", UNKNOWN);

        // If the package lookup throws, the remaining assignments in this block are skipped and
        // those fields keep their earlier values.
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                String packageName = context.getPackageName();
                mVersionNumber = packageManager.getPackageInfo(packageName, 0).versionName;

                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName,
                        0);

                if (applicationInfo != null) {
                    mAppName = packageManager.getApplicationLabel(applicationInfo).toString();
                }
            }

            // Runs even when there is no PackageManager, so BundleID can be real while Version and
            // AppName stay "unknown".
            mApplicationId = context.getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            Log.error("unable to get app info for analytics");
        }
    }

    @Override
    public void setGlobalAttributes(JSONObject globalAttributes) {
        // Renames the key in the caller's own JSONObject, e.g. {"Publisher.ExternalUserId":"42"}
        // becomes {"PublisherExternalUserId":"42"}; if the put fails, the previous global
        // attributes are kept.
        if (globalAttributes != null && globalAttributes.has("Publisher.ExternalUserId")) {
            try {
                globalAttributes.put("PublisherExternalUserId", globalAttributes.get("Publisher.ExternalUserId"));
            } catch (JSONException e) {
                Log.error(e);
                return;
            }
            globalAttributes.remove("Publisher.ExternalUserId");
        }

        mGlobalAttributes = globalAttributes;
    }

    @Override
    public void addExternalAttributes(Map<String, Object> attributes) {
        // Later calls merge, and a repeated key takes the newest value; the first call copies into
        // a private HashMap. A null map throws NullPointerException.
        if (mExternalAttributes != null) {
            mExternalAttributes.putAll(attributes);
        } else {
            mExternalAttributes = new HashMap<>(attributes);
        }
    }

    @Override
    public void removeExternalAttribute(String key) {
        if (mExternalAttributes != null) {
            mExternalAttributes.remove(key);
        }
    }

    @Override
    public void setSignedIn(boolean signedIn) {
        mIsSignedIn = signedIn;
    }

    public JSONObject getGlobalAttributes() {
        return mGlobalAttributes;
    }

    @Override
    public void startSession() {
        onEvent(LibraryEvent.create("Did start session"));
    }

    @Override
    public void resumeSession() {
        onEvent(LibraryEvent.create("Did resume session"));
    }

    @Override
    public void endSession() {
        onEvent(LibraryEvent.create("Did end session"));
    }

    /**
     * Attributes are injected into the caller's event even when no request is configured for its
     * name; unknown names then send nothing.
     */
    @Override
    public void onEvent(LibraryEvent libraryEvent) {
        if (mAnalyticsConfiguration == null || mAnalyticsConfiguration.getEvents() == null) {
            return;
        }

        injectExtraAttributes(libraryEvent);

        String eventName = libraryEvent.getName();
        if (mAnalyticsConfiguration.getEvents().containsKey(eventName)) {
            HttpAnalyticsEvent[] configurationsForThisEventName = mAnalyticsConfiguration.getEvents().get(eventName);

            for (HttpAnalyticsEvent httpEvent : configurationsForThisEventName) {
                processAndSendHttpEvent(httpEvent, libraryEvent);
            }
        }
    }

    @Override
    public Map<String, Object> analyticsContext() {
        LibraryEvent context = LibraryEvent.create("");
        injectExtraAttributes(context);

        Map<String, Object> contextMap = new HashMap<>();
        SimpleArrayMap<String, Object> attributesMap = context.getAttributes();
        if (attributesMap == null) {
            return contextMap;
        }

        for (int index = 0; index < attributesMap.size(); index++) {
            contextMap.put(attributesMap.keyAt(index), attributesMap.valueAt(index));
        }
        return contextMap;
    }

    private void injectExtraAttributes(LibraryEvent libraryEvent) {
        // When two steps set the same key, the later step's call comes last; for example, an
        // external attribute named Version is followed by injectAppInfo writing Version.
        injectAdvertisingInfo(libraryEvent);
        injectGlobalAttributes(libraryEvent);
        injectOrientation(libraryEvent);
        injectTimestamp(libraryEvent);
        injectSystemInfo(libraryEvent);
        injectSignedInStatus(libraryEvent);
        injectExternalAttributes(libraryEvent);
        injectAppInfo(libraryEvent);
    }

    private void injectAppInfo(LibraryEvent libraryEvent) {
        libraryEvent.setAttribute("AppName", mAppName);
        libraryEvent.setAttribute("Version", mVersionNumber);
        libraryEvent.setAttribute("BundleID", mApplicationId);
    }

    private void injectAdvertisingInfo(LibraryEvent libraryEvent) {
        if (mAdvertisingIdentifier != null) {
            libraryEvent.setAttribute("AdvertisingIdentifier", mAdvertisingIdentifier);
        }
        // The flag is inverted: limit-tracking true is sent as "0", false as "1".
        libraryEvent.setAttribute("AdvertisingTrackingEnabled", mIsLimitTrackingEnabled ? "0" : "1");
    }

    private void injectGlobalAttributes(LibraryEvent libraryEvent) {
        if (mGlobalAttributes == null) {
            return;
        }

        for (Iterator<String> it = mGlobalAttributes.keys(); it.hasNext(); ) {
            String key = it.next();

            Object value;
            try {
                value = mGlobalAttributes.get(key);
            } catch (JSONException e) {
                Log.error(e);
                // A read failure stops copying, so keys after the failing one are not added to
                // this event.
                return;
            }
            libraryEvent.setAttribute(key, value);
        }
    }

    private void injectOrientation(LibraryEvent libraryEvent) {
        if (mDisplay == null) {
            return;
        }

        // An Orientation the caller already set is kept; the display-derived value only fills a
        // missing one.
        if (libraryEvent.getAttributes() == null || !libraryEvent.getAttributes().containsKey("Orientation")) {
            String orientation = AnalyticsUtils.getAnalyticsOrientation(AnalyticsUtils.getOrientationFromResolution(mDisplay));
            libraryEvent.setAttribute("Orientation", orientation);
        }
    }

    private void injectTimestamp(LibraryEvent libraryEvent) {
        // One Date feeds both formats, so Timestamp and TimestampTZ denote the same instant in two
        // zones.
        Date date = new Date();

        libraryEvent.setAttribute("Timestamp", mTimestampFormatDefault.format(date));
        libraryEvent.setAttribute("TimestampTZ", mTimestampFormatRFC3339.format(date));
    }

    private void injectSystemInfo(LibraryEvent libraryEvent) {
        libraryEvent.setAttribute("OSVersion", Build.VERSION.RELEASE);
        libraryEvent.setAttribute("IsAndroid", Boolean.TRUE);
        if (mFirebaseInstanceId != null) {
            libraryEvent.setAttribute("FirebaseInstanceId", mFirebaseInstanceId);
        }
    }

    private void injectSignedInStatus(LibraryEvent libraryEvent) {
        // Signed-out users get a null value rather than "false".
        libraryEvent.setAttribute("UserIsSignedIn", mIsSignedIn ? "true" : null);
    }

    private void injectExternalAttributes(LibraryEvent libraryEvent) {
        if (mExternalAttributes != null) {
            for (Map.Entry<String, Object> entry : mExternalAttributes.entrySet()) {
                libraryEvent.setAttribute(entry.getKey(), entry.getValue());
            }
        }
    }

    private void processAndSendHttpEvent(HttpAnalyticsEvent httpEvent, LibraryEvent libraryEvent) {
        if (mAnalyticsConfiguration == null) {
            return;
        }

        // Requests flagged as consent-only are skipped entirely without consent; other requests
        // still go out, minus the restricted attributes.
        if (httpEvent.getRequiresPrivacyPolicyConsent() && !mHasPrivacyPolicyConsent.hasPrivacyPolicyConsent()) {
            return;
        }

        boolean isMustache = mAnalyticsConfiguration.getRendererType() == HttpAnalyticsConfiguration.RenderType.MUSTACHE;
        HashMap<String, Object> eventContext = createEventContext(libraryEvent);
        // Whether the body is rendered as a Mustache template comes from the configuration as a
        // whole, not from the individual request.
        byte[] eventBytes = HttpEventBodyRenderer.renderEventBody(httpEvent, eventContext, isMustache);
        URLDownload urlDownload = createUrlDownload(httpEvent, eventBytes);
        // A null download means the URL or method was unusable; that request is dropped without
        // retry.
        if (urlDownload != null) {
            mDownloadQueue.queueDownload(urlDownload);
        }
    }

    @Nullable
    private HashMap<String, Object> createEventContext(LibraryEvent libraryEvent) {
        SimpleArrayMap<String, Object> attributes = libraryEvent.getAttributes();
        if (attributes == null) {
            return null;
        }

        // A null set means no attribute is restricted, so every attribute is copied regardless of
        // consent.
        Set<String> attributesWhichRequirePrivacyPolicyConsent = mAnalyticsConfiguration != null
                ? mAnalyticsConfiguration.getAttributesRequiringPrivacyPolicyConsentSet()
                : null;

        HashMap<String, Object> eventContext = new HashMap<>();
        setEventContextFromAttributes(libraryEvent, eventContext, mHasPrivacyPolicyConsent.hasPrivacyPolicyConsent(), attributesWhichRequirePrivacyPolicyConsent);

        return eventContext;
    }

    private static void setEventContextFromAttributes(LibraryEvent libraryEvent,
                                                      HashMap<String, Object> context,
                                                      Boolean hasPrivacyPolicyConsent,
                                                      Set<String> attributesWhichRequirePrivacyPolicyConsent) {
        if (libraryEvent.getAttributes() == null) {
            return;
        }

        SimpleArrayMap<String, Object> attributes = libraryEvent.getAttributes();
        int arrayMapSize = attributes.size();
        for (int arrayMapIndex = 0; arrayMapIndex < arrayMapSize; arrayMapIndex += 1) {
            String key = attributes.keyAt(arrayMapIndex);
            Object value = attributes.valueAt(arrayMapIndex);

            // Example: with the set {"AdvertisingIdentifier"} and no consent, that key is skipped
            // and the others are copied; with consent, all keys are copied.
            boolean hasInsufficientConsentToAddThisAttribute = attributesWhichRequirePrivacyPolicyConsent != null
                    && attributesWhichRequirePrivacyPolicyConsent.contains(key)
                    && !hasPrivacyPolicyConsent;
            if (hasInsufficientConsentToAddThisAttribute) continue;

            context.put(key, value);
        }
    }

    @Nullable
    private URLDownload createUrlDownload(HttpAnalyticsEvent httpEvent, @NonNull byte[] eventBytes) {
        URL url = URLDownload.getUrlFromString(httpEvent.getUrl());
        if (url == null) {
            return null;
        }

        URLDownload urlDownload = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        // The empty listener means the response and any failure are ignored once queued.
        urlDownload.setListener(new URLDownload.Listener() {});

        if (httpEvent.getHeaders() != null && httpEvent.getHeaders().size() > 0) {
            for (String headerKey : httpEvent.getHeaders().keySet()) {
                String headerValue = httpEvent.getHeaders().get(headerKey);

                urlDownload.setRequestHeader(headerKey, headerValue);
            }
        }

        // The rendered body is attached whatever the method, GET included.
        urlDownload.setBytesToUpload(eventBytes);

        // The method is checked only after the download is built; an unsupported method discards
        // it unqueued.
        URLDownload.RequestMethod requestMethod = getRequestMethod(httpEvent.getMethod());
        if (requestMethod == null) {
            return null;
        }
        urlDownload.setRequestMethod(requestMethod);

        // Set after the configured headers, so this call comes after any configured User-Agent
        // header.
        urlDownload.setRequestHeader("User-Agent", mUserAgent);

        return urlDownload;
    }

    @Nullable
    private static URLDownload.RequestMethod getRequestMethod(String method) {
        // Matching is exact and case-sensitive, so "post" yields null; a null method makes the
        // string switch throw NullPointerException.
        switch (method) {
            case "POST":
                return URLDownload.RequestMethod.POST;
            case "GET":
                return URLDownload.RequestMethod.GET;
            default:
                Log.error("Unexpected method: " + method);
                return null;
        }
    }
}
