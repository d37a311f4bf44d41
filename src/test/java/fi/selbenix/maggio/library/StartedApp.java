package fi.selbenix.maggio.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.SettingsPageInteractor;
import fi.selbenix.maggio.reader.MaggioGlobals;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AppdataServer;

/**
 * What the tests of the app started against the stand-in server share: the server, the host, the main looper, the
 * launch, sign-in.
 */
public abstract class StartedApp {
    protected static AppdataServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppdataServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Robolectric grants none of the manifest's permissions, as an installer would, and has no EGL: the canvas
     * limits are set as the reader's first page draw sets them.
     */
    public static Application prepareHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        MaggioGlobals.CANVAS.init(new Canvas());
        return app;
    }

    /** Runs the main looper, letting time pass, until the condition holds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts LaunchActivity and returns the intent of the screen it hands on to. */
    public static Intent launch() throws InterruptedException {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent[] started = new Intent[1];
        idleUntil(() -> started[0] != null || (started[0] = shadowOf(launch.get()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Opens LoginActivity from the settings page's sign-in, as the app does, and sends the stand-in's user with the password. */
    public static LoginActivity signIn(String password) {
        return signIn("reader@example.com", password);
    }

    public static LoginActivity signIn(String user, String password) {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        new SettingsPageInteractor(settings, LibrarySyncHolder.INSTANCE.librarySync()).doSignIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        enterCredentials(login, user, password);
        return login;
    }

    public static void enterCredentials(LoginActivity login, String password) {
        enterCredentials(login, "reader@example.com", password);
    }

    public static void enterCredentials(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.m_email)).setText(user);
        ((EditText) login.findViewById(R.id.m_password)).setText(password);
        ((LinearLayout) login.findViewById(R.id.m_top_buttons)).getChildAt(0).performClick();
    }
}
