/*
 * Holds the app's configuration as deserialized by Gson: each @SerializedName field takes the JSON
 * key it names, and fields without one take their own field name under Gson's default naming. Most
 * settings are read straight from public fields. A few helper methods derive answers from them:
 * whether an app id is present, whether any tab carries product data or is a news tab, and which
 * logo position and navigation mode to use. The two enum getters map raw strings to enum constants
 * and fall back to a default when the value is absent or unknown, so callers never get null from
 * them.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.bookmarks.BookmarksConfiguration;
import fi.selbenix.maggio.library.event.HttpAnalyticsConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.AlertConfiguration;
import fi.selbenix.maggio.library.model.DebuggingConfiguration;
import fi.selbenix.maggio.library.model.PaywallConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;
import fi.selbenix.richiekit.Log;

import java.util.Locale;

public class AppConfig {
    public String key;
    public String iv;

    @SerializedName ("is_user_login_enabled")
    public boolean isUserLoginEnabled;

    @SerializedName ("is_iap_enabled")
    public boolean isIapEnabled;

    @SerializedName ("richie_app_id")
    public String richieAppId;

    @SerializedName ("iap_verify_url")
    public String iapVerifyUrl;

    @SerializedName ("asset_pack_manifest_url")
    public String assetPackManifestUrl;

    @SerializedName ("sign_in_title")
    public String signInTitle;

    @SerializedName ("sign_in_form_title")
    public String signInFormTitle;

    @SerializedName ("all_access_entitlement_product_tags")
    public String[] allAccessEntitlementProductTags;

    @SerializedName ("paywall")
    public PaywallConfiguration paywallConfiguration;

    @SerializedName ("privacy_policy")
    public PrivacyPolicyConfiguration privacyPolicyConfiguration;

    @SerializedName ("loginview_configuration")
    public LoginViewConfiguration loginViewConfiguration;

    @SerializedName ("tabs_configuration")
    public TabConfiguration[] tabConfigurations;

    @SerializedName ("maggio_bookmarks")
    public BookmarksConfiguration bookmarksConfiguration;

    @SerializedName ("settings_view")
    public SettingsViewConfiguration settingsViewConfiguration;

    @SerializedName ("alert")
    public AlertConfiguration alertConfiguration;

    /**
     * Kept as a raw string and read only through getAppLogoPosition, which turns it into an enum
     * with a fallback.
     */
    @SerializedName ("applogo_position")
    private String applogoPosition;

    @SerializedName ("library_hero_configuration")
    public LibraryHeroConfiguration libraryHeroConfiguration;

    @SerializedName ("is_user_zoom_adjust_enabled")
    public boolean isUserZoomAdjustEnabled;

    @SerializedName ("products_type")
    public int productsType;

    @SerializedName ("server_name")
    public String serverName;

    @SerializedName ("logout_url")
    public String logoutUrl;

    @SerializedName ("entitlements_worker_url")
    public String entitlementsWorkerUrl;

    @SerializedName ("debugging")
    public DebuggingConfiguration debuggingConfiguration;

    @SerializedName ("purchase_button_has_options_title")
    public String purchaseButtonHasOptionsTitle;

    @SerializedName ("push_notifications_configuration")
    public PushNotificationsConfiguration pushNotificationsConfiguration;

    @SerializedName ("analytics_include_pageview_duration")
    public boolean analyticsPageViewIncludesDuration;

    @SerializedName ("user_is_signed_in_no_access_template")
    public String userIsSignedInNoAccessTemplate;

    @SerializedName ("disable_entitlements_refresh_in_background")
    public boolean disableEntitlementsRefreshInBackground;

    @SerializedName ("product_access_group_display")
    public ProductAccessGroupDisplay productAccessGroupDisplay;

    @SerializedName("external_authenticators")
    public ExternalAuthenticatorConfig[] externalAuthenticators;

    @SerializedName("analytics_configuration")
    public HttpAnalyticsConfiguration httpAnalyticsConfiguration;

    /**
     * Raw string; getNavigationMode converts it, so code that wants the enum should go through
     * that method rather than this field.
     */
    @SerializedName("navigation_mode")
    public String navigationMode;

    public AppColorConfiguration colorsConfiguration;
    public AppUiConfiguration appUiConfiguration;
    public boolean shouldHideNewsDownloadSettings;

    /**
     * Treats the literal text "null" the same as a missing value, so both a string "null" and an
     * absent key give false.
     */
    public boolean hasRichieAppId() {
        return richieAppId != null && !"null".equals(richieAppId);
    }

    /**
     * Returns true as soon as one tab has a non-null product tag, product tag list, main product
     * tags or springboard tabs; a null tab array, or tabs with all four null, give false.
     */
    public boolean isMaggioEnabled() {
        if (tabConfigurations == null) {
            return false;
        }
        for (TabConfiguration tab : tabConfigurations) {
            if (tab.productTag != null
                    || tab.getProductTags() != null
                    || tab.mainProductTags != null
                    || tab.springboardTabs != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the tabs for the first one whose isNewsTab() is true; a missing tab array means there
     * are no news tabs.
     */
    public boolean hasDedicatedNewsTabs() {
        if (tabConfigurations == null) return false;
        for (TabConfiguration tabConfiguration : tabConfigurations) {
            if (tabConfiguration.isNewsTab()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Upper-cases with Locale.ROOT so a JSON value such as "left" matches the LEFT constant on any
     * device locale. A value with no matching constant makes valueOf throw, which is logged as an
     * error; both that case and a null field return LEFT.
     */
    public AppLogoPosition getAppLogoPosition() {
        if (applogoPosition != null) {
            try {
                return AppLogoPosition.valueOf(applogoPosition.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.error("Unsuported app logo positioning " + applogoPosition);
            }
        }
        return AppLogoPosition.LEFT;
    }

    /**
     * Same mapping as getAppLogoPosition, but an unknown value is logged at info level and the
     * default is AUTO.
     */
    public NavigationMode getNavigationMode() {
        if (navigationMode != null) {
            try {
                return NavigationMode.valueOf(navigationMode.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.info("Unsuported navigation mode " + navigationMode);
            }
        }
        return NavigationMode.AUTO;
    }


    /**
     * Nested JSON object holding only a list of product tags under "product_tags".
     */
    public static class LibraryHeroConfiguration {
        @SerializedName ("product_tags")
        public String[] productTags;
    }

    /**
     * One entry of the "external_authenticators" array; identifier has no annotation, so its field
     * name is the JSON key.
     */
    public static class ExternalAuthenticatorConfig {
        public String identifier;
    }
}
