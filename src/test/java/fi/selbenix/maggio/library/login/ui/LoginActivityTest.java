/*
 * Signs in through the login screen against the test distribution server, first with a wrong
 * password and then the right one. It checks the error dialog, the stored authorization and the
 * per-product access that follows. The entitlements provider is fetched once before sign-in and
 * queried again afterwards, so the assertions show that this same object picks up the new
 * authorization.
 */
package fi.selbenix.maggio.library.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.entitlements.IssueAccess;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-in from the settings page against the stand-in distribution server, which checks the password it holds,
 * and the access that the dist authorization then grants.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class LoginActivityTest extends StartedApp {
    @Test
    public void wrongPasswordShowsTheErrorAndTheRightOneStoresTheTokenAndFinishes() throws Exception {
        Application app = StartedApp.prepareHost();
        UserProfile profile = UserProfile.newInstance(app);
        // The first access check runs only after the app reports AppState.OK.
        StartedApp.idleUntil(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK);

        MultiEntitlementsProvider access = MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider();
        assertEquals(IssueAccess.NO_ACCESS, access.accessToProduct("morning"));

        // The wrong password leaves the screen open, shows an error titled with the
        // incorrect-password text, and stores no authorization in the profile.
        LoginActivity login = StartedApp.signIn("wrong");
        StartedApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ui_error_incorrect_password), ((TextView) error.findViewById(R.id.alertTitle)).getText().toString());
        assertFalse(login.isFinishing());
        assertEquals(null, profile.getAuthorization());
        // Dismissing the error lets the same login screen take the second attempt.
        error.dismiss();

        StartedApp.enterCredentials(login, "reader-password");
        StartedApp.idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The stored authorization carries the MaggioBearer prefix, the same scheme the
        // distribution test sends.
        assertTrue(profile.getAuthorization().startsWith("MaggioBearer "));
        // The dist authorization refreshed with the token grants the user's product, and only it.
        assertEquals(IssueAccess.HAS_ACCESS, access.accessToProduct("morning"));
        // The second product stays without access, so the authorization does not grant every
        // product.
        assertEquals(IssueAccess.NO_ACCESS, access.accessToProduct("evening"));
    }
}
