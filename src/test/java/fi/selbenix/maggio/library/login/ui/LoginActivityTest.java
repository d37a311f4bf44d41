package fi.selbenix.maggio.library.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.entitlements.IssueAccess;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.ui.SettingsPageInteractor;
import fi.selbenix.maggio.reader.MaggioGlobals;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.AppdataServer;

/**
 * Sign-in from the settings page against the stand-in distribution server, which checks the password it holds,
 * and the access that the dist authorization then grants.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class LoginActivityTest {
    private static AppdataServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppdataServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void signIn(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.m_email)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.m_password)).setText(password);
        ((LinearLayout) login.findViewById(R.id.m_top_buttons)).getChildAt(0).performClick();
    }

    @Test
    public void wrongPasswordShowsTheErrorAndTheRightOneStoresTheTokenAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric grants none of the manifest's permissions by itself, as an installer would.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The GL texture limit a device's EGL driver reports; the host has no EGL.
        MaggioGlobals.CANVAS.MAX_TEXTURE_SIZE = 2048;
        UserProfile profile = UserProfile.newInstance(app);
        await(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK);

        MultiEntitlementsProvider access = MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider();
        assertEquals(IssueAccess.NO_ACCESS, access.accessToProduct("morning"));

        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        new SettingsPageInteractor(settings, LibrarySyncHolder.INSTANCE.librarySync()).doSignIn();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(LoginActivity.REQUEST_SIGN_IN, request.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();

        signIn(login, "wrong");
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ui_error_incorrect_password), ((TextView) error.findViewById(R.id.alertTitle)).getText().toString());
        assertFalse(login.isFinishing());
        assertEquals(null, profile.getAuthorization());
        error.dismiss();

        signIn(login, "reader-password");
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(profile.getAuthorization().startsWith("MaggioBearer "));
        // The dist authorization refreshed with the token grants the user's product, and only it.
        assertEquals(IssueAccess.HAS_ACCESS, access.accessToProduct("morning"));
        assertEquals(IssueAccess.NO_ACCESS, access.accessToProduct("evening"));
    }
}
