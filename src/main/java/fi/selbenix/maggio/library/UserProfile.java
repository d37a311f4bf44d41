/*
 * Wraps the default shared preferences to persist session, alert, push, storage and display
 * settings, and caches the app configuration JSON stored there as a parsed AppConfig.
 * Configuration getters go through getAppConfig, which parses lazily and returns null until a
 * config is stored; most of them then answer null, false or zero. Every instance registers with
 * AppConfigUpdate when built. On an update it re-parses the stored JSON and notifies its weakly
 * held listeners. Writes share one editor and mostly use apply, while clearETags and
 * setStorageLocation use commit.
 */
package fi.selbenix.maggio.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.event.HttpAnalyticsConfiguration;
import fi.selbenix.maggio.library.io.AppConfigParser;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.AlertConfiguration;
import fi.selbenix.maggio.library.model.PublisherData;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.ParseUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.StorageOption;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "EmptyMethod"})
public class UserProfile implements AppConfigUpdate.Listener {
    public static final String KEY_USERNAME = "fi.selbenix.maggio.library.UserProfile.USERNAME";
    public static final String MAGGIO_BEARER_KEY = "MaggioBearer";
    public static final String MAGGIO_TOKEN_KEY = "maggio-token";
    public static final String EXTERNAL_AUTH_PREFIX = "fi.selbenix.maggio.library.UserProfile.extauth";
    // Holds the raw app config JSON that updateAppConfig parses; its mere presence drives
    // hasAppConfig.
    public static final String KEY_APP_CONFIG =  "fi.selbenix.maggio.library.UserProfile.WHO_AM_I";
    public static final String KEY_APP_CONFIG_ETAG =  "fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG";

    private static final String KEY_PREFIX = "fi.selbenix.maggio.library.UserProfile.";
    private static final String KEY_AUTHORIZATION = KEY_PREFIX + "AUTH";
    private static final String KEY_AUTH_TOKEN = KEY_PREFIX + "AUTH_TOKEN";
    private static final String KEY_ZOOM_FACTOR = KEY_PREFIX + "ZOOM_FACTOR";
    private static final String KEY_NEWS_OFFLINE_DOWNLOAD_MODE = KEY_PREFIX + "NEWS_OFFLINE_DOWNLOAD_MODE";
    private static final String KEY_STORAGE_LOCATION = KEY_PREFIX + "STORAGE_LOCATION";
    private static final String KEY_ISSUES_ETAG = KEY_PREFIX + "ISSUES_ETAG";
    private static final String KEY_IN_APP_PURCHASE_INFO = KEY_PREFIX + "inAppPurchaseInfo";
    private static final String KEY_PUBLISHER_DATA = KEY_PREFIX + "publisherData";
    // These three alert keys lack KEY_PREFIX, so they are stored under their bare names.
    private static final String KEY_LAST_ISSUES_JSON_ALERT = "lastIssuesJsonAlertKey";
    private static final String KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER = "lastIssuesJsonAlertIdentifierKey";
    private static final String KEY_LAST_ALERT_IDENTIFIER = "lastAlertIdentifierKey";
    public static final String KEY_EXTERNAL_USER_ID = "fi.selbenix.maggio.library.UserProfile.externalUserId";
    private static final String KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED =
        KEY_PREFIX + "USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED";
    private static final String KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES =
        KEY_PREFIX + "PUSH_NOTIFICATION_TOPIC_OVERRIDES";

    // One editor serves all setters, and staged changes are written by whichever apply or commit
    // comes next on it.
    private final SharedPreferences.Editor mEdit;
    private final SharedPreferences mPrefs;
    private final Context mContext;
    private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;
    // Weak references let listeners be collected without explicit removal; entries whose target is
    // gone stay in the list and are skipped when notifying.
    private final List<WeakReference<AppConfigListener>> mAppConfigListeners = new ArrayList<>();

    // Stays null while no non-empty config JSON is stored, so each getAppConfig call then re-reads
    // preferences.
    private AppConfig mAppConfig;

    @SuppressLint("CommitPrefEdits")
    private UserProfile(SharedPreferences prefs, Context context) {
        mPrefs = prefs;
        mEdit = mPrefs.edit();
        mContext = context;

        // Every new instance registers itself, so each one receives onAppConfigUpdated and
        // refreshes its own cache.
        mAppConfigUpdate.addUpdateListener(this);
    }

    public static UserProfile newInstance(Context context) {
        // A null context yields null rather than an exception, so callers that chain on the result
        // must pass a real context.
        if (context == null)
            return null;

        return new UserProfile(PreferenceManager.getDefaultSharedPreferences(context), context);
    }

    public boolean hasAppConfig() {
        // Checks only that the key exists; nothing is parsed, so this can be true while
        // getAppConfig still returns null for a zero-length value.
        return mPrefs.contains(KEY_APP_CONFIG);
    }

    public AppConfig getAppConfig() {
        if (mAppConfig == null) {
            updateAppConfig();
        }

        return mAppConfig;
    }

    private void updateAppConfig() {
        String appConfigJSONString = mPrefs.getString(KEY_APP_CONFIG, null);
        // A missing or zero-length string leaves mAppConfig as it was.
        if (appConfigJSONString != null && appConfigJSONString.length() > 0) {
            // The JSON is read twice: ParseUtils builds the object, then AppConfigParser is handed
            // the same text together with that object.
            mAppConfig = ParseUtils.parseFromJSON(appConfigJSONString, AppConfig.class);
            AppConfigParser configParser = new AppConfigParser(mContext);

            configParser.parse(appConfigJSONString, mAppConfig);
        }
    }

    public boolean hasLoginViewConfiguration() {
        AppConfig config = getAppConfig();
        if (config == null)
            return false;

        return config.loginViewConfiguration != null;
    }

    public LoginViewConfiguration getLoginViewConfiguration(LocaleContext localeContext) {
        AppConfig config = getAppConfig();
        // The built-in login config is used when no app config exists, or in a preview deployment
        // whose config lacks one; outside preview, a missing section returns null.
        boolean createDefaultConfiguration =
            config == null || (LibraryDeployment.INSTANCE.isPreview() && config.loginViewConfiguration == null);
        if (createDefaultConfiguration) {
            return LoginViewConfiguration.createBasicLoginConfiguration(localeContext);
        }

        return config.loginViewConfiguration;
    }

    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
        AppConfig config = getAppConfig();
        if (config == null) {
            return null;
        }

        return config.httpAnalyticsConfiguration;
    }

    public boolean isUserLoginEnabled() {
        AppConfig config = getAppConfig();
        if (config == null)
            return false;

        return config.isUserLoginEnabled;
    }

    public boolean isIapEnabled() {
        AppConfig appConfig = getAppConfig();
        // An absent config counts as disabled.
        return appConfig != null ? appConfig.isIapEnabled : false;
    }

    public boolean appContainsNews() {
        // Only tabs with a news feed config count; null here, which also covers an empty array,
        // means no news.
        TabConfiguration[] tabs = getTabConfigurations();
        if (tabs == null)
            return false;

        for (TabConfiguration tab : tabs) {
            if (tab.newsFeedConfig != null)
                return true;
        }

        return false;
    }

    public int getProductsType() {
        AppConfig appConfig = getAppConfig();
        // Zero is returned when no config is stored.
        return appConfig != null ? appConfig.productsType : 0;
    }

    public TabConfiguration[] getTabConfigurations() {
        AppConfig config = getAppConfig();
        if (config == null)
            return null;

        // An empty array is reported as null, so callers need only the null check.
        if (config.tabConfigurations == null || config.tabConfigurations.length == 0)
            return null;

        return config.tabConfigurations;
    }

    public PushNotificationsConfiguration getPushNotificationsConfiguration() {
        AppConfig config = getAppConfig();
        if (config == null)
            return null;
        return config.pushNotificationsConfiguration;
    }

    public SettingsViewConfiguration getSettingsViewConfiguration() {
        AppConfig config = getAppConfig();
        if (config == null)
            return null;
        return config.settingsViewConfiguration;
    }


    public String getLastAlertIdentifier() {
        return mPrefs.getString(KEY_LAST_ALERT_IDENTIFIER, null);
    }

    public void setLastAlertIdentifier(String identifier) {
        mEdit.putString(KEY_LAST_ALERT_IDENTIFIER, identifier).apply();
    }

    public void removeLastAlertIdentifier() {
        mEdit.remove(KEY_LAST_ALERT_IDENTIFIER).apply();
    }

    public String getLastIssuesJsonAlertIdentifier() {
        return mPrefs.getString(KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER, null);
    }

    public void setLastIssuesJsonAlertIdentifier(String identifier) {
        mEdit.putString(KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER, identifier).apply();
    }

    public void removeLastIssuesJsonAlertIdentifier() {
        mEdit.remove(KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER).apply();
    }

    public void setIssuesJsonAlertConfiguration(AlertConfiguration alertConfiguration) {
        // Stored as Gson JSON and rebuilt with a fresh Gson on read; a null configuration is
        // written as the text "null", which reads back as null.
        String json = new Gson().toJson(alertConfiguration);
        mEdit.putString(KEY_LAST_ISSUES_JSON_ALERT, json).apply();
    }

    public AlertConfiguration getIssuesJsonAlertConfiguration() {
        String json = mPrefs.getString(KEY_LAST_ISSUES_JSON_ALERT, null);
        return json == null ? null : new Gson().fromJson(json, AlertConfiguration.class);
    }

    public void setPublisherData(PublisherData publisherData) {
        String json = new Gson().toJson(publisherData);
        mEdit.putString(KEY_PUBLISHER_DATA, json).apply();
    }

    public PublisherData getPublisherData() {
        String json = mPrefs.getString(KEY_PUBLISHER_DATA, null);
        return json != null ? new Gson().fromJson(json, PublisherData.class) : null;
    }

    public boolean isAuthenticated() {
        // Either a token or a basic authorization counts as logged in.
        return mPrefs.contains(KEY_AUTH_TOKEN) || mPrefs.contains(KEY_AUTHORIZATION);
    }

    public String getAuthorization() {
        // The token wins when both are stored; the basic authorization is returned only when no
        // token exists.
        if (mPrefs.contains(KEY_AUTH_TOKEN)) {
            return mPrefs.getString(KEY_AUTH_TOKEN, null);
        } else {
            return mPrefs.getString(KEY_AUTHORIZATION, null);
        }
    }

    public void setBasicAuthorization(String authorization) {
        mEdit.putString(KEY_AUTHORIZATION, authorization).apply();
    }

    public void setTokenAuthorization(String token) {
        if (token != null) {
            // The token is stored with its scheme prefix, so "abc" becomes "MaggioBearer abc";
            // null deletes the key instead.
            mEdit.putString(KEY_AUTH_TOKEN, MAGGIO_BEARER_KEY + " " + token);
        } else {
            mEdit.remove(KEY_AUTH_TOKEN);
        }
        mEdit.apply();
    }

    public String getMaggioToken() {
        // No setter in this class writes this key except the generic setString.
        return mPrefs.getString(MAGGIO_TOKEN_KEY, null);
    }

    public void setUserName(String userName) {
        mEdit.putString(KEY_USERNAME, userName).apply();
    }

    public String getUserName() {
        String result = null;
        // A stored name is hidden once neither authorization key exists.
        if (isAuthenticated()) {
            result = mPrefs.getString(KEY_USERNAME, null);
        }
        return result;
    }

    /**
     * @return true if user-visible push notifications are to be shown to the user
     */
    public boolean areUserVisiblePushNotificationsEnabled() {
        // Defaults to true, so notifications show until they are turned off.
        return mPrefs.getBoolean(KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, true);
    }

    public void setAreUserVisiblePushNotificationsEnabled(boolean enable) {
        mEdit.putBoolean(KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, enable).apply();
    }

    public Map<String, Boolean> pushTopicEnableOverrides() {
        String json = mPrefs.getString(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, null);
        // Null means no overrides; the setter removes the key for an empty map rather than storing
        // one.
        if (json == null) {
            return null;
        }
        // The TypeToken keeps the generic map type, so Gson builds String-to-Boolean entries.
        Type type = new TypeToken<Map<String, Boolean>>() {}.getType();
        return new Gson().fromJson(json, type);
    }

    public void setPushTopicEnableOverrides(Map<String, Boolean> overrides) {
        // overrides must not be null, since isEmpty is called on it.
        if (overrides.isEmpty()) {
            mEdit.remove(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES).apply();
        } else {
            String json = new Gson().toJson(overrides);
            mEdit.putString(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, json).apply();
        }
    }

    public String getAppConfigETag() {
        return mPrefs.getString(KEY_APP_CONFIG_ETAG, null);
    }

    public String getIssuesETag() {
        return mPrefs.getString(KEY_ISSUES_ETAG, null);
    }

    public void setIssuesETag(String etag) {
        mEdit.putString(KEY_ISSUES_ETAG, etag).apply();
    }

    public void clearETags() {
        // commit writes synchronously, so both tags are removed on disk before this returns.
        mEdit.remove(KEY_APP_CONFIG_ETAG)
            .remove(KEY_ISSUES_ETAG)
            .commit();
    }

    public void clearAuthorization() {
        // Logging out also drops the issues ETag and external user id, but keeps the app config
        // and its ETag.
        mEdit.remove(KEY_USERNAME)
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_AUTHORIZATION)
            .remove(KEY_ISSUES_ETAG)
            .remove(KEY_EXTERNAL_USER_ID)
            .apply();
    }

    public void setZoomFactor(float factor) {
        mEdit.putFloat(KEY_ZOOM_FACTOR, factor).apply();
    }

    public float getZoomFactor() {
        // 1.0 is the zoom when none is saved.
        return mPrefs.getFloat(KEY_ZOOM_FACTOR, 1.0f);
    }

    public void setNewsOfflineDownloadMode(NewsOfflineDownloadMode mode) {
        mEdit.putInt(KEY_NEWS_OFFLINE_DOWNLOAD_MODE, mode.getValue()).apply();
    }

    public NewsOfflineDownloadMode newsOfflineDownloadMode() {
        int mode;
        // The stored int is used as an index into values(), so a mode's getValue must equal its
        // position; WIFI is the default.
        mode = mPrefs.getInt(KEY_NEWS_OFFLINE_DOWNLOAD_MODE, NewsOfflineDownloadMode.WIFI.getValue());
        return NewsOfflineDownloadMode.values()[mode];
    }

    public StorageOption storageLocation() {
        // INTERNAL is the default when nothing is saved; the stored int is mapped back through
        // StorageOption.enumValue.
        return StorageOption.enumValue(mPrefs.getInt(KEY_STORAGE_LOCATION, StorageOption.INTERNAL.integerValue()));
    }

    public void setStorageLocation(StorageOption location) {
        // commit is synchronous, so the new location is persisted before this returns.
        mEdit.putInt(KEY_STORAGE_LOCATION, location.integerValue()).commit();
    }

    public InAppPurchaseDescriptions getInAppPurchaseDescriptions() {
        String jsonRepresentation = mPrefs.getString(KEY_IN_APP_PURCHASE_INFO, null);
        if (jsonRepresentation != null) {
            return InAppPurchaseDescriptions.Companion.fromJson(jsonRepresentation);
        }
        return null;
    }

    public void setInAppPurchaseDescriptions(InAppPurchaseDescriptions inAppPurchaseDescriptions) {
        // Null clears the stored descriptions; otherwise their own JSON form is saved and read
        // back through the companion fromJson.
        if (inAppPurchaseDescriptions != null) {
            mEdit.putString(KEY_IN_APP_PURCHASE_INFO, inAppPurchaseDescriptions.jsonRepresentation());
        } else {
            mEdit.remove(KEY_IN_APP_PURCHASE_INFO);
        }
        mEdit.apply();
    }

    public String getExternalUserId() {
        return mPrefs.getString(KEY_EXTERNAL_USER_ID, null);
    }

    public void setExternalUserId(String externalUserId) {
        if (externalUserId != null) {
            mEdit.putString(KEY_EXTERNAL_USER_ID, externalUserId);
        } else {
            mEdit.remove(KEY_EXTERNAL_USER_ID);
        }
        mEdit.apply();
    }

    public void setString(String key, String value) {
        mEdit.putString(key, value).apply();
    }



    public String[] getProductSortOrder() {
        AppConfig appConfig = getAppConfig();
        // Returns the hero configuration's product tags, or null when the config or that section
        // is absent.
        if (appConfig != null && appConfig.libraryHeroConfiguration != null) {
            return appConfig.libraryHeroConfiguration.productTags;
        }

        return null;
    }

    private ColorConfiguration getColorsConfiguration() {
        AppConfig config = getAppConfig();
        // Throws rather than returning null; getUIConfiguration calls it only once a config
        // exists, yet a config lacking this section still throws.
        if (config == null || config.colorsConfiguration == null)
            throw new IllegalStateException("Colors configuration unavailable");

        return new ColorConfiguration(mContext.getResources(), config.colorsConfiguration);
    }

    private AppUiConfiguration getAppUIConfiguration() {
        AppConfig config = getAppConfig();
        if (config == null || config.appUiConfiguration == null) {
            throw new IllegalStateException("UI configuration unavailable");
        }

        return config.appUiConfiguration;
    }

    public UiConfiguration getUIConfiguration() {
        if (getAppConfig() == null) {
            // With no stored config, an empty JSON object is parsed into a throwaway AppConfig to
            // obtain colour and UI sections; nothing is cached, so this runs on every call.
            AppConfig tempAppConfig = new AppConfig();
            AppConfigParser configParser = new AppConfigParser(mContext);

            configParser.parse("{}", tempAppConfig);
            ColorConfiguration colorConfiguration = new ColorConfiguration(
                mContext.getResources(), tempAppConfig.colorsConfiguration);

            return new UiConfiguration(mContext, colorConfiguration, tempAppConfig.appUiConfiguration);
        }

        return new UiConfiguration(mContext, getColorsConfiguration(), getAppUIConfiguration());
    }

    public boolean getPageViewIncludesDuration() {
        AppConfig config = getAppConfig();
        if (config == null) {
            return false;
        }

        return config.analyticsPageViewIncludesDuration;
    }

    public String getString(String key) {
        return mPrefs.getString(key, null);
    }

    public void addAppConfigListener(AppConfigListener listener) {
        // Only a weak reference is kept, so the caller must hold the listener strongly or
        // notifications stop once it is collected.
        mAppConfigListeners.add(new WeakReference<>(listener));
    }

    @Override
    public void onAppConfigUpdated() {
        // Must run on the main thread; the cache refresh and listener callbacks happen
        // synchronously there.
        Assertions.assertMainThread();
        updateAppConfig();
        // Cleared references are skipped but never removed, so the list only grows with each
        // addAppConfigListener call.
        for (WeakReference<AppConfigListener> appConfigListenerReference : mAppConfigListeners) {
            AppConfigListener listener = appConfigListenerReference.get();
            if (listener != null) {
                listener.onAppConfigUpdated();
            }
        }
    }

    public interface AppConfigListener {
        void onAppConfigUpdated();
    }
}
