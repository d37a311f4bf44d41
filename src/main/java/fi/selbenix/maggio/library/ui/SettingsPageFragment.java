/*
 * Builds the settings screen: the fragment inflates the layout and sets localized labels, and a
 * nested Controller decides which cards are shown, wires buttons and toggles, and hands user
 * actions to a SettingsPageInteractor. The Controller is created in onCreateView and configures
 * every card right away. It then listens for app-config updates and for changes to the stored
 * username, and reruns the same full configuration on each. A storage choice does the same through
 * a callback. Storage detection and free-space queries run on a single background executor, and
 * their results are posted back through the UI thread executor. Button clicks come to one onClick
 * and are dispatched by view id.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.io.model.SettingsViewGroup;
import fi.selbenix.maggio.library.model.PrivacyPolicyPrompt;
import fi.selbenix.maggio.library.model.PublisherData;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;
import fi.selbenix.maggio.library.notifications.config.PushNotificationTopic;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.service.LibrarySync;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.view.MultiToggle;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.richiekit.AlphaBuildSettings;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.StorageOption;
import fi.selbenix.richiekit.UiThreadExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Implementing ScrollableFragment lets the hosting container jump this page back to the top
 * through resetScroll.
 */
public class SettingsPageFragment extends Fragment implements ScrollableFragment {

    /*
     * Members
     */

    private Controller mController;

    /**
     * Holds the layout's root view. It is null until onCreateView runs, so resetScroll checks it
     * first.
     */
    private ScrollView mScrollView;

    /**
     * A new profile object is created on each onCreateView and shared with the Controller, so the
     * labels and the cards read the same instance.
     */
    private UserProfile mUserProfile;

    /**
     * Taken once from the holder singleton when the fragment is constructed. Every label and
     * toggle title on the page is looked up through it.
     */
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    /*
     * Constructors
     */

    public SettingsPageFragment() {
    }

    /**
     * Takes no arguments. All state is built later, in onCreateView.
     */
    public static @NonNull SettingsPageFragment newInstance() {
        return new SettingsPageFragment();
    }

    /*
     * Fragment
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container passed in by the framework adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.m_fragment_settings_page, container, false);

        // The profile must exist before the Controller is built and before translate runs, because
        // both read it.
        mUserProfile = UserProfile.newInstance(getActivity());
        // The Controller constructor throws if any required card is missing or the activity does
        // not implement IssueSync, so a broken layout or host fails here. It also performs the
        // first full card setup.
        mController = new Controller(view, getActivity(), mLocaleContext, mUserProfile, LibrarySyncHolder.INSTANCE.librarySync(), inflater);
        // Sets the static labels after the Controller has configured visibility. translate only
        // changes text, so the order between the two does not matter for visibility.
        translate(view);

        // Assumes the layout's root is a ScrollView. Any other root type throws ClassCastException
        // here.
        mScrollView = (ScrollView) view;
        return view;
    }

    @Override
    public void onDestroy() {
        // The Controller is null if onCreateView never ran, for example when the fragment is
        // destroyed before its view was built.
        if (mController != null) {
            mController.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The analytics event fires only when the page becomes visible, not when it is hidden.
        if (isVisibleToUser) {
            SettingsPageAnalyticsHelper.onUserOpenedSettings();
        }
    }

    /*
     * ScrollableFragment
     */

    @Override
    public void resetScroll() {
        // Does nothing before the view exists. Scrolling to 0,0 smoothly brings the page back to
        // the top.
        if (null != mScrollView) {
            mScrollView.smoothScrollTo(0, 0);
        }
    }

    /*
     * Private methods
     */

    private void translate(View view) {
        TextView purchases_title = view.findViewById(R.id.purchases_title);
        String purchases_title_text = mLocaleContext.getString(R.string.ui_purchases_card_title);
        purchases_title.setText(purchases_title_text);

        Button restore_button = view.findViewById(R.id.restore_button);
        String restore_button_text = mLocaleContext.getString(R.string.ui_restore_button_title);
        restore_button.setText(restore_button_text);

        TextView sign_in_title = view.findViewById(R.id.sign_in_title);
        // The sign-in title comes from a helper that reads profile state, not from a fixed string,
        // so it is only set when a profile is present.
        if (mUserProfile != null) {
            String sign_in_title_text = UiStringHelper.getSignInTitle(mLocaleContext, mUserProfile);
            sign_in_title.setText(sign_in_title_text);
        }

        Button sign_in_button = view.findViewById(R.id.sign_in_button);
        String sign_in_button_text = mLocaleContext.getString(R.string.ui_sign_in_button_title);
        sign_in_button.setText(sign_in_button_text);

        Button switch_account_button = view.findViewById(R.id.switch_account_button);
        // The label is always set, even though the Controller may hide this button outside preview
        // deployments.
        switch_account_button.setText(mLocaleContext.getString(R.string.ui_switch_organizations_button_title));

        Button sign_out_button = view.findViewById(R.id.sign_out_button);
        String sign_out_button_text = mLocaleContext.getString(R.string.ui_sign_out_button_title);
        sign_out_button.setText(sign_out_button_text);

        TextView push_notifications_title = view.findViewById(R.id.push_notification_settings_title);
        String push_notifications_title_text = mLocaleContext.getString(R.string.ui_push_notifications_title);
        push_notifications_title.setText(push_notifications_title_text);

        Button push_notifications_button = view.findViewById(R.id.push_notification_settings_button);
        String push_notifications_button_text = mLocaleContext.getString(R.string.ui_manage_push_notifications);
        push_notifications_button.setText(push_notifications_button_text);

        TextView zoom_level_title = view.findViewById(R.id.zoom_level_title);
        String zoom_level_title_text = mLocaleContext.getString(R.string.ui_zoom_level);
        zoom_level_title.setText(zoom_level_title_text);

        TextView zoom_level_description = view.findViewById(R.id.zoom_level_description);
        String zoom_level_description_text = mLocaleContext.getString(R.string.ui_zoom_level_description);
        zoom_level_description.setText(zoom_level_description_text);

        TextView download_mode_title = view.findViewById(R.id.offline_download_mode_title);
        String download_mode_title_text = mLocaleContext.getString(R.string.ui_offline_download_mode);
        download_mode_title.setText(download_mode_title_text);

        TextView download_mode_description = view.findViewById(R.id.offline_download_mode_description);
        String download_mode_description_text = mLocaleContext.getString(R.string.ui_offline_download_mode_description);
        download_mode_description.setText(download_mode_description_text);

        TextView data_storage_title = view.findViewById(R.id.data_storage_title);
        String data_storage_title_text = mLocaleContext.getString(R.string.ui_data_storage_title);
        data_storage_title.setText(data_storage_title_text);
    }

    /*
     * Private static methods
     */

    private static String formattedFreeSpaceInGigabytes(File file) {
        // getFreeSpace returns bytes. Dividing by 1024 three times gives gigabytes, so 5368709120
        // bytes becomes 5.0.
        double value = file.getFreeSpace();
        value /= 1024.0;  // Kilobytes
        value /= 1024.0;  // Megabytes
        value /= 1024.0;  // Gigabytes
        // Locale.US keeps the decimal point as a dot on every device locale. For example, 5.0
        // becomes "5.00".
        return String.format(Locale.US, "%.2f", value);
    }

    /*
     * Interfaces
     */

    public interface CancelCallback {
        /**
         * Passed to SettingsPageInteractor.setStorageLocation. Here it is always a lambda that
         * refreshes the Controller.
         */
        void onCancel();
    }

    /*
     * Nested classes
     */

    static class Controller implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
            UserProfile.AppConfigListener {

        /*
         * Members
         */

        Executor mMainThreadExecutor = UiThreadExecutor.INSTANCE;
        /**
         * A single thread runs the storage queries one at a time, in the order they are submitted.
         * Results are posted back through mMainThreadExecutor so that views are only touched on
         * the UI thread.
         */
        Executor mFileSystemExecutor = Executors.newSingleThreadExecutor();

        /**
         * Carries out every action the page triggers. It is created in the constructor and
         * released through onDestroy.
         */
        private final SettingsPageInteractor mSettingsPageInteractor;
        private final @NonNull UserProfile mUserProfile;
        private final @NonNull LocaleContext mLocaleContext;

        /**
         * Each card view is looked up once in the constructor and must exist, or the constructor
         * throws IllegalStateException.
         */
        private final View mPurchasesCardView;
        private final View mSignInCardView;
        private final View mAccountCardView;
        private final View mZoomLevelSelectionCardView;
        private final View mOfflineDownloadMode;
        private final View mDataStorageSelectionCardView;
        private final View mPushNotificationsCardView;
        private final View mPrivacyPolicyConsentCardView;
        private final View mAlphaSettingsCardView;

        /**
         * Every touchable view found under the root when the Controller was built, including the
         * ones inside the toggle cards. Only those outside the cards were given this Controller as
         * their click listener.
         */
        private final List<View> mButtons;

        private final Context mContext;

        /**
         * The hosting activity, cast once the constructor has checked that it implements
         * IssueSync. It is handed to the interactor when restoring purchases.
         */
        private final IssueSync mIssueSync;

        /*
         * Constants
         */

        private static final int ZOOM_LEVEL_DEFAULT = 0;
        /**
         * Toggle indices for the zoom card. They follow the order of the titles passed to
         * setToggleButtons: default, large, double.
         */
        private static final int ZOOM_LEVEL_LARGE = 1;
        private static final int ZOOM_LEVEL_DOUBLE = 2;

        /**
         * Toggle indices for offline download. setOfflineDownloadModeSelection passes
         * NewsOfflineDownloadMode.getValue() straight in as an index, so those values must line up
         * with these.
         */
        private static final int OFFLINE_DOWNLOAD_MODE_NEVER  = 0;
        private static final int OFFLINE_DOWNLOAD_MODE_WIFI   = 1;
        private static final int OFFLINE_DOWNLOAD_MODE_ALWAYS = 2;

        /**
         * Toggle indices for the storage card. They follow the order internal, external.
         */
        private static final int DATA_STORAGE_INTERNAL = 0;
        private static final int DATA_STORAGE_EXTERNAL = 1;

        /*
         * Constructors
         */

        Controller(View view, Activity activity, @NonNull LocaleContext localeContext, @NonNull UserProfile userProfile, LibrarySync librarysync, LayoutInflater inflater) {
            // Only view and activity are checked here. The locale context and profile are
            // annotated @NonNull instead.
            if (view == null || activity == null) {
                throw new IllegalArgumentException("no parameters can be null");
            }

            // Created first because configureSubviews and onClick both use it.
            mSettingsPageInteractor = new SettingsPageInteractor(activity, librarysync);

            mUserProfile = userProfile;
            mLocaleContext = localeContext;

            // Collects the touchables that live inside the toggle cards. getFilteredButtons skips
            // these, so the toggles keep their own handling and do not reach onClick.
            List<View> cardTouchables = new ArrayList<>();

            {
                // Each block scopes its lookup variable and fails fast with IllegalStateException
                // when the layout lacks the view.
                View purchasesCardView = view.findViewById(R.id.purchases_card_view);
                if (null == purchasesCardView) {
                    throw new IllegalStateException("purchasesCardView cannot be null");
                }
                mPurchasesCardView = purchasesCardView;
            }

            {
                View signInCardView = view.findViewById(R.id.sign_in_card_view);
                if (null == signInCardView) {
                    throw new IllegalStateException("signInCardView cannot be null");
                }
                mSignInCardView = signInCardView;
            }

            {
                View accountCardView = view.findViewById(R.id.account_card_view);
                if (null == accountCardView) {
                    throw new IllegalStateException("signInCardView cannot be null");
                }
                mAccountCardView = accountCardView;
            }

            {
                View zoomLevelSelectionCardView = view.findViewById(R.id.zoom_level_selection);
                if (null == zoomLevelSelectionCardView) {
                    throw new IllegalStateException("zoomLevelSelectionCard cannot be null");
                }
                mZoomLevelSelectionCardView = zoomLevelSelectionCardView;
                // The zoom toggle's touchables are excluded from the Controller's click handling.
                cardTouchables.addAll(mZoomLevelSelectionCardView.getTouchables());
            }

            {
                View offlineDownloadMode = view.findViewById(R.id.offline_download_mode);
                if (null == offlineDownloadMode) {
                    throw new IllegalStateException("offlineDownloadMode cannot be null");
                }
                mOfflineDownloadMode = offlineDownloadMode;
                // The offline-mode toggle's touchables are excluded as well.
                cardTouchables.addAll(mOfflineDownloadMode.getTouchables());
            }

            {
                // Extra groups come from the profile's settings view configuration. When the
                // configuration or its group array is null, nothing is inserted.
                SettingsViewConfiguration settingsViewConfiguration = userProfile.getSettingsViewConfiguration();
                if (settingsViewConfiguration != null) {
                    SettingsViewGroup[] settingsViewGroups = settingsViewConfiguration.getExtraGroups();
                    if (settingsViewGroups != null) {
                        ViewGroup cardContainer = view.findViewById(R.id.settings_card_container);

                        // The extra cards are inserted directly after the zoom card. If the zoom
                        // card is child 3 of the container, the first extra card goes in at index
                        // 4. If the zoom card is not a direct child, indexOfChild returns -1, and
                        // the cards are inserted at index 0.
                        List<View> extraGroupCards = SettingsExtraGroupsConfigurator.configureExtraGroups(
                                settingsViewGroups, cardContainer, cardContainer.indexOfChild(mZoomLevelSelectionCardView) + 1, inflater);

                        for (View card : extraGroupCards) {
                            // The touchables of the extra cards are excluded too, so whatever the
                            // configurator wired stays in charge of them.
                            cardTouchables.addAll(card.getTouchables());
                        }
                    }
                }
            }

            {
                View dataStorageSelectionCardView = view.findViewById(R.id.data_storage_selection);
                if (null == dataStorageSelectionCardView) {
                    throw new IllegalStateException("dataStorageSelectionCard cannot be null");
                }
                mDataStorageSelectionCardView = dataStorageSelectionCardView;
                // The storage toggle's touchables are excluded in the same way.
                cardTouchables.addAll(mDataStorageSelectionCardView.getTouchables());
            }

            {
                View pushNotificationsCardView = view.findViewById(R.id.push_notification_settings_button_card);
                if (null == pushNotificationsCardView) {
                    throw new IllegalStateException("pushNotificationSettingsCardView cannot be null");
                }
                // The push, privacy and alpha cards add nothing to cardTouchables, so their
                // buttons fall to getFilteredButtons and reach onClick.
                mPushNotificationsCardView = pushNotificationsCardView;
            }

            {
                View privacyPolicyConsentCardView = view.findViewById(R.id.settings_privacy_policy_consent_container);
                if (null == privacyPolicyConsentCardView) {
                    throw new IllegalStateException("privacyPolicyConsentContainer cannot be null");
                }
                mPrivacyPolicyConsentCardView = privacyPolicyConsentCardView;
            }

            {
                View alphaSettingsCardView = view.findViewById(R.id.settings_alpha_build_utils_container);
                if (null == alphaSettingsCardView) {
                    throw new IllegalStateException("alphaSettingsContainer cannot be null");
                }
                mAlphaSettingsCardView = alphaSettingsCardView;
            }

            {
                // onClick opens the legal information screen for this view's id, provided the view
                // was among the touchables collected below.
                TextView appVersionTextView = view.findViewById(R.id.app_version_text_view);
                if (null == appVersionTextView) {
                    throw new IllegalStateException("appVersionTextView cannot be null");
                }

                try {
                    /* Read the version name of the app */
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    String versionName = packageInfo.versionName;

                    /* Set underlined legal info text below the version name */
                    String legalNoticesString = mLocaleContext.getString(R.string.ui_legal_notices);
                    // The "Version " prefix is a literal and does not go through the locale
                    // context.
                    String versionNameString = "Version " + versionName;
                    String spannableString = versionNameString + "\n" + legalNoticesString;
                    SpannableString spannableStringBuilder = new SpannableString(spannableString);
                    // The span starts one character before the legal text, so it covers the
                    // newline plus the legal notice. For "Version 1.2" (11 characters), "\n" and a
                    // 5-character notice, the total length is 17, so the span runs from 17 - 5 - 1
                    // = 11 to 17.
                    spannableStringBuilder.setSpan(new UnderlineSpan(), spannableStringBuilder.length() - legalNoticesString.length() - 1,
                            spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    appVersionTextView.setText(spannableStringBuilder);
                }
                catch (PackageManager.NameNotFoundException e) {
                    Log.error(e);
                }
            }

            // Click listeners are attached before the IssueSync check below. If that check throws,
            // this Controller is never used.
            mButtons = getFilteredButtons(this, view, cardTouchables);

            mContext = activity;

            // The host activity must implement IssueSync, because the restore-purchases action
            // needs it.
            if (!(activity instanceof IssueSync)) {
                throw new IllegalStateException("Activity does not implement required interface");
            }
            mIssueSync = (IssueSync) activity;

            // The first full configuration runs before any listener is registered, so the page is
            // set up before any refresh can arrive.
            configureSubviews();

            // After this call, app-config updates reach onAppConfigUpdated and reconfigure every
            // card.
            mUserProfile.addAppConfigListener(this);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Listens on the app's default shared preferences. onSharedPreferenceChanged reacts
            // only to the username key.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Forwards the Controller's fields to the parameterized overload. Every call redoes all
         * visibility, texts, toggle listeners and the background storage query.
         */
        private void configureSubviews() {
            configureSubviews(this,
                    mAccountCardView, mButtons, mContext, mDataStorageSelectionCardView, mLocaleContext,
                    mPurchasesCardView, mSettingsPageInteractor, mSignInCardView, mPushNotificationsCardView,
                    mUserProfile, mZoomLevelSelectionCardView, mPrivacyPolicyConsentCardView, mOfflineDownloadMode,
                    mAlphaSettingsCardView);
        }

        /*
         * SharedPreferences.OnSharedPreferenceChangeListener
         */

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A change to the stored username refreshes the page, so the sign-in and account cards
            // follow sign-in and sign-out.
            if ("fi.selbenix.maggio.library.UserProfile.USERNAME".equals(key)) {
                refresh();
            }
        }

        /*
         * Static methods
         */

        private static List<View> getFilteredButtons(Controller controller, View view, List<View> cardTouchables) {
            // Taken once, at construction. Touchable views that appear later are not in this list
            // and get no listener from here.
            List<View> buttons = view.getTouchables();

            for (View button : buttons) {
                // List.contains compares views with equals, which for views means the same
                // instance. Any view inside a toggle card is skipped.
                if (!cardTouchables.contains(button)) {
                    button.setOnClickListener(controller);
                }
            }

            // Returns the full, unfiltered list, so configureSubviews also styles Buttons that sit
            // inside the cards.
            return buttons;
        }

        /*
         * Public methods
         */

        public void onDestroy() {
            // Only the interactor is released here.
            mSettingsPageInteractor.onDestroy();
        }

        /*
         * Private methods
         */

        private void configureSubviews(Controller controller, View accountCardView, List<View> buttons, Context context, View dataStorageSelectionCardView, LocaleContext localeContext, View purchasesCardView, SettingsPageInteractor settingsPageInteractor, View signInCardView, View pushNotificationsCardView, UserProfile userProfile, View zoomLevelSelectionCardView, View privacyPolicyConsentContainer, View offlineDownloadMode, View alphaSettingsCardView) {

            // Configure button style, except switches
            ColorConfiguration colorsConfiguration = userProfile.getUIConfiguration().getColorsConfiguration();
            // Switch is itself a subclass of Button, so the extra instanceof check is what keeps
            // switches out of the normal button style.
            for (View button : buttons) {
                if (button instanceof Button && !(button instanceof Switch)) {
                    colorsConfiguration.setButtonStyleNormal((Button)button, userProfile.getUIConfiguration().getButtonStyle(false));
                }
            }

            // The purchases card is shown only when in-app purchases are enabled for the profile.
            if (!userProfile.isIapEnabled()) {
                purchasesCardView.setVisibility(View.GONE);
            } else {
                purchasesCardView.setVisibility(View.VISIBLE);
            }

            // Check if there are user-displayable push notifications configured
            // If there are, show push notification settings.
            boolean userVisibleTopics = userProfile.getPushNotificationsConfiguration() != null &&
                                        hasUserVisibleTopics(userProfile.getPushNotificationsConfiguration());
            // The card is shown only when a topic has a display name. The button's click listener
            // is also set directly here, so the button reaches onClick even if it was not
            // collected as a touchable at construction.
            if (userVisibleTopics) {
                pushNotificationsCardView.setVisibility(View.VISIBLE);
                Button pushSettingsButton = pushNotificationsCardView.findViewById(R.id.push_notification_settings_button);
                pushSettingsButton.setOnClickListener(controller);
            } else {
                pushNotificationsCardView.setVisibility(View.GONE);
            }

            /* Show zoom settings when Maggio is enabled and either user zoom adjust is enabled
             * or when previewing */
            AppConfig appConfig = userProfile.getAppConfig();
            // A null app config counts as false for both flags, so the zoom row stays hidden until
            // a config arrives.
            boolean userZoomAdjustEnabled = appConfig != null && appConfig.isUserZoomAdjustEnabled;
            boolean maggioEnabled = appConfig != null && appConfig.isMaggioEnabled();
            boolean isPreview = LibraryDeployment.INSTANCE.isPreview();
            // Example: Maggio enabled, zoom adjustment off and a preview deployment gives true &&
            // (false || true), so the row is shown. With Maggio disabled, the row is always
            // hidden.
            boolean shouldShowZoomButtonRow = (maggioEnabled && (userZoomAdjustEnabled || isPreview));

            if (!shouldShowZoomButtonRow) {
                zoomLevelSelectionCardView.setVisibility(View.GONE);
            } else {
                zoomLevelSelectionCardView.setVisibility(View.VISIBLE);
                MultiToggle zoomLevelToggle = zoomLevelSelectionCardView.findViewById(R.id.zoom_level_toggle);
                zoomLevelToggle.setToggleButtons(
                        localeContext.getString(R.string.ui_zoom_level_default),
                        localeContext.getString(R.string.ui_zoom_level_large),
                        localeContext.getString(R.string.ui_zoom_level_double));
                zoomLevelToggle.setSelectionListener(zoomLevelSelectionListener(userProfile));
                // The selected indicator uses the profile's accent color, like the other toggles
                // on the page.
                zoomLevelToggle.setSelectedIndicatorColor(userProfile.getUIConfiguration().getColorsConfiguration().getColorAccent());
                // Marks the band that holds the stored zoom factor. controller.mUserProfile is the
                // same profile that was passed in as userProfile.
                setZoomLevelSelection(controller.mUserProfile, zoomLevelToggle);
            }

            // A null app config hides the offline download card, just as a config that asks to
            // hide it does.
            if (appConfig != null && !appConfig.shouldHideNewsDownloadSettings) {
                offlineDownloadMode.setVisibility(View.VISIBLE);
                MultiToggle offlineDownloadModeToggle = offlineDownloadMode.findViewById(R.id.offline_download_mode_toggle);
                offlineDownloadModeToggle.setToggleButtons(
                        localeContext.getString(R.string.ui_offline_download_mode_never),
                        localeContext.getString(R.string.ui_offline_download_mode_wifi),
                        localeContext.getString(R.string.ui_offline_download_mode_always));
                offlineDownloadModeToggle.setSelectedIndicatorColor(userProfile.getUIConfiguration().getColorsConfiguration().getColorAccent());
                // Here the stored mode is applied before the selection listener is attached.
                setOfflineDownloadModeSelection(userProfile, offlineDownloadModeToggle);
                offlineDownloadModeToggle.setSelectionListener(offlineDownloadModeListener(userProfile));
            } else {
                offlineDownloadMode.setVisibility(View.GONE);
            }

            // Looking up the external files directory touches the file system, so it runs on the
            // background executor. A null result means there is no external storage, and the
            // storage card is hidden.
            controller.mFileSystemExecutor.execute(() -> {
                // Check that there is an external storage available.
                final File file = StorageOption.sdCardFilesDir(context);
                controller.mMainThreadExecutor.execute(() -> {
                    if (file != null) {
                        MultiToggle dataStorageToggle = dataStorageSelectionCardView.findViewById(R.id.data_storage_toggle);
                        dataStorageToggle.setToggleButtons(localeContext.getString(R.string.ui_data_storage_internal),
                                                           localeContext.getString(R.string.ui_data_storage_external));
                        dataStorageToggle.setSelectionListener(dataStorageListener(userProfile, settingsPageInteractor, () -> controller.refresh()));
                        dataStorageToggle.setSelectedIndicatorColor(userProfile.getUIConfiguration().getColorsConfiguration().getColorAccent());
                        // Any storage location other than INTERNAL selects the external index.
                        dataStorageToggle.setSelected(userProfile.storageLocation() == StorageOption.INTERNAL ? DATA_STORAGE_INTERNAL : DATA_STORAGE_EXTERNAL);

                        // The free-space queries take a second background hop. Because the
                        // executor has one thread, they run after any storage lookup that was
                        // queued earlier.
                        controller.mFileSystemExecutor.execute(() -> {
                            String freeInternal = SettingsPageFragment.formattedFreeSpaceInGigabytes(context.getFilesDir());
                            String freeExternal = SettingsPageFragment.formattedFreeSpaceInGigabytes(file);
                            controller.mMainThreadExecutor.execute(() -> {
                                TextView dataStorageDescriptionText = dataStorageSelectionCardView.findViewById(R.id.data_storage_description);
                                // The description is formatted with two gigabyte strings: internal
                                // first, external second, each with two decimals.
                                dataStorageDescriptionText.setText(localeContext.getString(R.string.ui_data_storage_description, freeInternal, freeExternal));
                            });
                        });
                    } else {
                        dataStorageSelectionCardView.setVisibility(View.GONE);
                    }
                });
            });

            // && binds tighter than ||, so the auth cards show when login is enabled with a login
            // view configuration, or when the deployment is a preview. Example: login disabled in
            // a preview gives !(false || true), which is false, so the cards are not hidden.
            boolean hideAuthSettings = !(userProfile.isUserLoginEnabled() &&
                    userProfile.getLoginViewConfiguration(localeContext) != null ||
                    LibraryDeployment.INSTANCE.isPreview());

            if (hideAuthSettings) {
                signInCardView.setVisibility(View.GONE);
                accountCardView.setVisibility(View.GONE);
            } else if (userProfile.isAuthenticated()) {
                signInCardView.setVisibility(View.GONE);
                accountCardView.setVisibility(View.VISIBLE);

                TextView accountTitle = accountCardView.findViewById(R.id.account_title);
                String userName = userProfile.getUserName();
                // Usernames carrying the external-authenticator prefix are shown with a localized
                // prefix and a space instead. String.replace swaps every occurrence of the prefix,
                // not only the leading one.
                if (!TextUtils.isEmpty(userName) && userName.startsWith("fi.selbenix.maggio.library.UserProfile.extauth")) {
                    userName = userName.replace("fi.selbenix.maggio.library.UserProfile.extauth", localeContext.getString(R.string.ui_external_authenticator_prefix) + ' ');
                }

                PublisherData publisherData = userProfile.getPublisherData();

                // The publisher's display name takes precedence over the username when one is
                // present.
                if (publisherData != null && publisherData.getPublisherDisplayName() != null) {
                    accountTitle.setText(publisherData.getPublisherDisplayName());
                } else {
                    accountTitle.setText(userName);
                }

                View switchAccountButton = accountCardView.findViewById(R.id.switch_account_button);

                // Switching accounts is offered only in a preview deployment, and only when the
                // stored preview response lists more than one account.
                if (LibraryDeployment.INSTANCE.isPreview()) {
                    if (userProfileHasMoreThanOneAccount(controller.mContext, userProfile)) {
                        switchAccountButton.setVisibility(View.VISIBLE);
                    } else {
                        switchAccountButton.setVisibility(View.GONE);
                    }
                } else {
                    switchAccountButton.setVisibility(View.GONE);
                }
            } else {
                signInCardView.setVisibility(View.VISIBLE);
                accountCardView.setVisibility(View.GONE);
            }

            // The consent card needs an app config, a privacy policy configuration and a prompt.
            // Its title and button text come from the prompt rather than from the locale context.
            boolean showPrivacyPolicyConsent = appConfig != null &&
                    appConfig.privacyPolicyConfiguration != null &&
                    appConfig.privacyPolicyConfiguration.getPrivacyPolicyPrompt() != null;

            if (showPrivacyPolicyConsent) {
                privacyPolicyConsentContainer.setVisibility(View.VISIBLE);
                PrivacyPolicyPrompt privacyPolicyPrompt = appConfig.privacyPolicyConfiguration.getPrivacyPolicyPrompt();
                String title = privacyPolicyPrompt.getTitle();
                String changeButtonTitle = privacyPolicyPrompt.getChangeButtonTitle();
                TextView privacyPolicyConsentTitle = privacyPolicyConsentContainer.findViewById(R.id.privacy_policy_consent_title);
                Button changeConsentButton = privacyPolicyConsentContainer.findViewById(R.id.change_privacy_policy_consent_button);
                privacyPolicyConsentTitle.setText(title);
                changeConsentButton.setText(changeButtonTitle);
            } else {
                privacyPolicyConsentContainer.setVisibility(View.GONE);
            }

            // Alpha build settings section visibility
            if (AlphaBuildSettings.INSTANCE.isAlphaBuild()) {
                alphaSettingsCardView.setVisibility(View.VISIBLE);

                TextView alphaSettingsTitle = alphaSettingsCardView.findViewById(R.id.alpha_build_utils_title);
                Button sendDebugInfoButton = alphaSettingsCardView.findViewById(R.id.send_debug_info_button);

                String alphaBuildTitle = localeContext.getString(R.string.ui_alpha_build_settings);
                String sendDebugInfoButtonTitle = localeContext.getString(R.string.ui_send_debug_info_button);

                alphaSettingsTitle.setText(alphaBuildTitle);
                sendDebugInfoButton.setText(sendDebugInfoButtonTitle);
            } else {
                alphaSettingsCardView.setVisibility(View.GONE);
            }
        }

        /**
         * Returns true at the first topic that has a non-null name. An empty topic array gives
         * false.
         */
        private static boolean hasUserVisibleTopics(PushNotificationsConfiguration configuration) {
            PushNotificationTopic[] topics = configuration.getTopics();
            for (PushNotificationTopic topic : topics) {
                String displayString = topic.getName();
                if (null != displayString) {
                    return true;
                }
            }
            return false;
        }

        private static void setZoomLevelSelection(UserProfile userProfile, MultiToggle zoomLevelToggle) {
            final float zoomFactor = userProfile.getZoomFactor();

            // The stored factor is mapped to a band: up to 1.25 is default, up to 1.75 is large,
            // and anything above is double. For example, 1.5 selects large and 1.3 also selects
            // large. The values set by zoomLevelSelectionListener (1.0, 1.5 and 2.0) each fall
            // inside their own band.
            if (zoomFactor <= 1.25) {
                zoomLevelToggle.setSelected(ZOOM_LEVEL_DEFAULT);
            } else if (zoomFactor <= 1.75) {
                zoomLevelToggle.setSelected(ZOOM_LEVEL_LARGE);
            } else {
                zoomLevelToggle.setSelected(ZOOM_LEVEL_DOUBLE);
            }
        }

        private static void setOfflineDownloadModeSelection(UserProfile userProfile, MultiToggle offlineDownloadModeToggle) {
            NewsOfflineDownloadMode offlineDownloadMode = userProfile.newsOfflineDownloadMode();
            // The mode's numeric value is used directly as the toggle index, so it has to be 0, 1
            // or 2 in the order never, Wi-Fi, always.
            final int selected = offlineDownloadMode.getValue();
            offlineDownloadModeToggle.setSelected(selected);
        }

        private static boolean userProfileHasMoreThanOneAccount(Context context, UserProfile userProfile) {
            // Accounts are parsed from the stored preview auth response. A JSONException counts as
            // not having several accounts.
            String existingAuthResponse = userProfile.getString("preview.authResponse");

            List<Account> existingAccounts;

            try {
                existingAccounts = Account.accountsFrom(existingAuthResponse, context);
            } catch (JSONException ignored) {
                return false;
            }

            // A null list, or one with zero or one account, gives false. Two or more gives true.
            return existingAccounts != null && existingAccounts.size() > 1;
        }

        @Override
        public void onClick(View view) {
            // Dispatches on the clicked view's id. Ids that match none of the branches are
            // ignored.
            int id = view.getId();
            if (id == R.id.restore_button) {
                mSettingsPageInteractor.doRestorePurchases(mIssueSync);
            } else if (id == R.id.sign_out_button) {
                mSettingsPageInteractor.doSignOut(mUserProfile);
            } else if (id == R.id.sign_in_button) {
                mSettingsPageInteractor.doSignIn();
            } else if (id == R.id.switch_account_button) {
                mSettingsPageInteractor.doSwitchAccounts();
            } else if (id == R.id.app_version_text_view) {
                mSettingsPageInteractor.openLegalInformationActivity();
            } else if (id == R.id.change_privacy_policy_consent_button) {
                mSettingsPageInteractor.doShowPrivacyPolicy();
            } else if (id == R.id.push_notification_settings_button) {
                mSettingsPageInteractor.doShowPushNotificationSettings();
            } else if (id == R.id.send_debug_info_button) {
                mSettingsPageInteractor.doSendDebugInfo();
            }
        }

        // UserProfile.AppConfigListener

        @Override
        public void onAppConfigUpdated() {
            // An app-config update redoes the whole page, because most card visibility depends on
            // the app config.
            refresh();
        }

        // Private methods

        private void refresh() {
            // Reapplies everything from scratch, including toggle titles, listeners and a new
            // background storage query.
            configureSubviews();
        }

        private static MultiToggle.SelectionListener zoomLevelSelectionListener(final @NonNull UserProfile userProfile) {
            // Maps each toggle index to a stored zoom factor: 1.0, 1.5 or 2.0. Any other index
            // stores nothing.
            return selectedIndex -> {
                if (selectedIndex == ZOOM_LEVEL_DEFAULT) {
                    userProfile.setZoomFactor(1.0f);
                } else if (selectedIndex == ZOOM_LEVEL_LARGE) {
                    userProfile.setZoomFactor(1.5f);
                } else if (selectedIndex == ZOOM_LEVEL_DOUBLE) {
                    userProfile.setZoomFactor(2.0f);
                }
            };
        }

        private static MultiToggle.SelectionListener offlineDownloadModeListener(final @NonNull UserProfile userProfile) {
            return (selectedIndex) -> {
                // Any index other than never asks the news feed factory to preload the current
                // feeds, if a factory is registered. The preload is requested before the new mode
                // is saved.
                if (selectedIndex != OFFLINE_DOWNLOAD_MODE_NEVER) {
                    NewsFeedProviderFactory newsFeedProviderFactory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
                    if (newsFeedProviderFactory != null) {
                        newsFeedProviderFactory.preloadCurrentFeeds();
                    }
                }

                final NewsOfflineDownloadMode mode;
                if (selectedIndex == OFFLINE_DOWNLOAD_MODE_NEVER) {
                    mode = NewsOfflineDownloadMode.NEVER;
                } else if (selectedIndex == OFFLINE_DOWNLOAD_MODE_WIFI) {
                    mode = NewsOfflineDownloadMode.WIFI;
                } else if (selectedIndex == OFFLINE_DOWNLOAD_MODE_ALWAYS) {
                    mode = NewsOfflineDownloadMode.ALWAYS;
                } else {
                    // An index outside the three known ones leaves the stored mode unchanged and
                    // sends no analytics event.
                    return;
                }

                // The analytics event is sent first, then the mode is saved to the profile.
                SettingsPageAnalyticsHelper.onOfflineDownloadSettingChanged(mode);
                userProfile.setNewsOfflineDownloadMode(mode);
            };
        }

        private static MultiToggle.SelectionListener dataStorageListener(final @NonNull UserProfile userProfile, final @NonNull SettingsPageInteractor settingsPageInteractor, final @NonNull CancelCallback callback) {
            // Each index becomes a StorageOption for the interactor, which also receives the
            // callback. Here that callback is always the Controller's refresh.
            return (selectedIndex) -> {
                if (selectedIndex == DATA_STORAGE_INTERNAL) {
                    settingsPageInteractor.setStorageLocation(userProfile, StorageOption.INTERNAL, callback);
                } else if (selectedIndex == DATA_STORAGE_EXTERNAL) {
                    settingsPageInteractor.setStorageLocation(userProfile, StorageOption.EXTERNAL, callback);
                }
            };
        }
    }
}
