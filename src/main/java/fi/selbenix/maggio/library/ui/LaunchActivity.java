/*
 * Splash-screen activity that decides where the app starts and then finishes itself. onCreate
 * picks a layout and drops a duplicate launcher start. It then takes one of three routes: the
 * SD-card-missing alert, the preview sign-in or account-picker flow, or LibraryActivity. The
 * library start is reached from onCreate, onResume and the MaggioStandalone state callbacks, and
 * its flags let it fire at most once per instance. The activity registers as an app-state listener
 * only on the library route, and unregisters when the library starts and in onDestroy.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.notifications.LatestNotificationTypeHolder;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.StorageOption;

public class LaunchActivity extends AppCompatActivity implements MaggioStandalone.AppStateListener {

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final LibraryDeployment mLibraryDeployment = LibraryDeployment.INSTANCE;
    private final MaggioStandalone mMaggioStandalone = MaggioStandalone.INSTANCE;

    /**
     * Assigned in onCreate only after the duplicate-launch check; onAppInitializationFailed
     * asserts that it is set before writing to it.
     */
    private TextView mConnectionErrorLabel;

    /**
     * Created in onCreate and read by the preview routing; the SD card alert also hands it on to
     * the storage switch.
     */
    UserProfile mUserProfile;

    /**
     * Set just before LibraryActivity is launched, so later calls from onResume or from listener
     * callbacks return early.
     */
    private boolean mLibraryActivityStarted = false;

    /**
     * Set when the SD card alert is shown; nothing here resets it, so this instance never opens
     * LibraryActivity after that.
     */
    private boolean mShouldNotStartApp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LatestNotificationTypeHolder.INSTANCE.clear();

        // The custom splash layout is used only when the app ships a drawable with this name,
        // because getIdentifier returns 0 when no such resource exists.
        boolean hasLaunchLogo = getResources().getIdentifier("m_splash_screen_logo", "drawable", getPackageName()) != 0;

        if (hasLaunchLogo) {
            setContentView(R.layout.m_custom_activity_launch);
            final AppCompatImageView logoImageView = (AppCompatImageView) findViewById(R.id.m_splash_logo_image_view);
            final View backgroundView = findViewById(R.id.m_splash_background_view);

            // The background color is optional: without a matching color resource, the layout
            // keeps its own background.
            final int splashScreenBackgroundColorId = getResources().getIdentifier("m_splash_screen_background_color", "color", getPackageName());
            if (splashScreenBackgroundColorId != 0) {
                backgroundView.setBackgroundColor(ContextCompat.getColor(this, splashScreenBackgroundColorId));
            }

            final int splashScreenLogoId = getResources().getIdentifier("m_splash_screen_logo", "drawable", getPackageName());
            logoImageView.setImageDrawable(ContextCompat.getDrawable(this, splashScreenLogoId));

        } else {
            setContentView(R.layout.m_activity_launch);
        }

        // When this activity is not the task root but was opened by a launcher MAIN intent, the
        // app's task already holds other activities, so this instance closes instead of starting a
        // second library.
        if (shouldPreventLibraryActivityStart()) {
            finish();
            return;
        }

        mConnectionErrorLabel = (TextView) findViewById(R.id.launch_activity_connection_error);

        hideActionBar();

        mUserProfile = UserProfile.newInstance(this);

        // Route order matters: a missing SD card takes precedence over preview. On the library
        // route, startLibraryActivity returns at once if the state is not yet OK and then waits
        // for onAppStateChanged.
        if (mMaggioStandalone.getState() == AppState.SD_CARD_MISSING) {
            mShouldNotStartApp = true;
            showStorageLocationChangeAlert(mUserProfile, this, mLocaleContext);
        } else if (mLibraryDeployment.isPreview() && shouldStartPreviewActivity(mUserProfile)) {
            startPreviewInitialActivity();
        } else {
            mMaggioStandalone.addAppStateListener(this);

            startLibraryActivity();
        }
    }

    private void hideActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Example: tapping the home-screen icon while another activity of the app already sits below
     * this one gives isTaskRoot() false plus MAIN with LAUNCHER, so the result is true. An intent
     * with another action in the same task gives false.
     */
    private boolean shouldPreventLibraryActivityStart() {
        if (isTaskRoot()) {
            return false;
        }

        final Intent intent = getIntent();
        final String action = intent.getAction();
        return intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action);
    }

    @Override
    public void onResume() {
        super.onResume();

        // finish() may already have been called in onCreate or by an earlier start; starting the
        // library again here would open a second screen for an activity that is going away.
        if (isFinishing()) {

            return;
        }

        // Retries the start each time the activity returns to the foreground, for example after
        // the state became OK while it was paused; the guards keep this from launching twice.
        startLibraryActivity();
    }

    @Override
    public void onDestroy() {
        // Pairs with the addAppStateListener in onCreate, so state events stop reaching this
        // destroyed activity.
        mMaggioStandalone.removeAppStateListener(this);
        super.onDestroy();
    }

    /**
     * Returns true when the user is not signed in or the stored config lacks a server name. For
     * example, an authenticated user with a null AppConfig still gets true.
     */
    private boolean shouldStartPreviewActivity(UserProfile userProfile) {
        AppConfig appConfig = userProfile.getAppConfig();
        final boolean noAuthConfigured = !userProfile.isAuthenticated();
        final boolean noServerName = appConfig == null || appConfig.serverName == null;
        return noServerName || noAuthConfigured;
    }

    private void startLibraryActivity() {
        startLibraryActivity(false);
    }

    private void startLibraryActivity(boolean evenIfStateIsNotOk) {
        // Starts only once, never while the SD card alert is pending, and only in state OK unless
        // told otherwise.
        if (mLibraryActivityStarted || mShouldNotStartApp ||
                (!evenIfStateIsNotOk && mMaggioStandalone.getState() != AppState.OK)) {
            return;
        }

        // The flag is set first so that re-entrant calls see it. Removing the listener stops
        // further state events for this instance before the hand-off.
        mLibraryActivityStarted = true;
        mMaggioStandalone.removeAppStateListener(this);
        final Intent intent = new Intent(this, LibraryActivity.class);
        injectExtras(intent);
        startActivity(intent);
        finish();
    }

    /**
     * Forwards only the publisher_item_id string extra, and only when the launching intent carries
     * it; all other extras are dropped.
     */
    private void injectExtras(Intent intent) {
        final Intent launchActivityIntent = getIntent();
        if (launchActivityIntent == null) {
            return;
        }

        final String publisherItemId = launchActivityIntent.getStringExtra("publisher_item_id");
        if (publisherItemId != null) {
            intent.putExtra("publisher_item_id", publisherItemId);
        }
    }

    /**
     * Authenticated users go straight to account selection. Other users start sign-in for a
     * result, which onActivityResult turns into the account picker on success.
     */
    private void startPreviewInitialActivity() {
        if (mUserProfile == null) {

            return;
        }

        if (mUserProfile.isAuthenticated()) {

            startAccountPickerActivity();
        } else {
            ActivityHelpers.startSignInForResult(this);
        }
    }

    private void startAccountPickerActivity() {
        startActivity(new Intent(this, AccountPickerActivity.class));
        finish();
    }

    /**
     * Any other request code, or a sign-in that did not return RESULT_OK, leaves this activity
     * showing the splash without navigating.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the sign-in request started from startPreviewInitialActivity
        if (requestCode == 1
                && resultCode == Activity.RESULT_OK) {
            startAccountPickerActivity();
        }
    }

    /**
     * Pressing the neutral button and cancelling the dialog both switch storage to internal. The
     * library start stays blocked by mShouldNotStartApp in either case.
     */
    private static void showStorageLocationChangeAlert(final UserProfile userProfile, final Activity activity, LocaleContext localeContext) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_title));
        alertDialogBuilder.setMessage(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_message));
        alertDialogBuilder.setPositiveButton(localeContext.getString(R.string.ui_neutral_button_title), (dialog, which) -> setStorageLocationToInternal(userProfile, activity));
        alertDialogBuilder.setOnCancelListener(dialog -> setStorageLocationToInternal(userProfile, activity));
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public static void setStorageLocationToInternal(final UserProfile userProfile, final Activity activity) {
        SettingsPageInteractor.setStorageLocation(userProfile, StorageOption.INTERNAL, activity);
    }

    public void onAppReadyToLaunch() {
        startLibraryActivity();
    }

    /**
     * Called on RECOVERABLE_ERROR to show the error text. Outside preview builds, the user stays
     * on this screen until a later OK event arrives or onResume finds the state OK.
     */
    public void onAppInitializationFailed() {
        Assertions.assertTrue(mConnectionErrorLabel != null);
        mConnectionErrorLabel.setText(mLocaleContext.getString(R.string.ui_error_loading_app_data));

        // Preview builds open the library even though the state is not OK.
        if (mLibraryDeployment.isPreview()) {
            startLibraryActivity(true);
        }
    }

    /**
     * Only OK and RECOVERABLE_ERROR lead to action; the remaining states are logged as unexpected
     * and otherwise ignored.
     */
    @Override
    public void onAppStateChanged(AppState state) {
        switch (state) {
            case OK:
                onAppReadyToLaunch();
                break;
            case RECOVERABLE_ERROR:
                onAppInitializationFailed();
                break;
            case UNINITIALIZED:
            case SD_CARD_MISSING:
            case WAITING:
                Log.warn("Unexpected state: " + state);
                break;
            default:
                break;
        }
    }
}
