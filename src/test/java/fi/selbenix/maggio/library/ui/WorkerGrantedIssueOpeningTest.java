package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProvider;
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With the app config's entitlements worker: a signed-in user without all access is refused an issue of a product
 * the user lacks; one whom the worker gives all access, with no product, has the issue downloaded through the
 * worker's JWT and opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class WorkerGrantedIssueOpeningTest extends StartedApp {
    /** Signs in through the settings page, and waits for the worker's answer to the user's token. */
    private static void signInAndWaitForTheWorker(LibraryActivity library, String user, String password) throws InterruptedException {
        LoginActivity login = StartedApp.signIn(user, password);
        StartedApp.idleUntil(login::isFinishing);
        shadowOf(library).getNextStartedActivity(); // the sign-in, opened by the settings page
        EntitlementsWorkerEntitlementsProvider worker = EntitlementsWorkerEntitlementsProviderHolder.INSTANCE.entitlementsWorkerEntitlementsProvider();
        StartedApp.idleUntil(() -> worker.getJwt() != null);
    }

    @Test
    public void workerAllAccessOpensAnIssueThroughItsJwtWithoutItTheIssueIsRefused() throws Exception {
        StartedApp.prepareHost();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, StartedApp.launch()).setup().get();
        LibraryPageAdapter pages = (LibraryPageAdapter) ((ViewPager) library.findViewById(R.id.m_viewpager)).getAdapter();

        // The reader holds Morning alone: the Evening issue stays closed.
        signInAndWaitForTheWorker(library, "reader@example.com", "reader-password");
        GrantedIssueOpeningTest.latestIssue(pages, 1).performClick();
        for (int i = 0; i < 50; i++) { // time enough for a granted issue to download and open
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertNull(shadowOf(library).getNextStartedActivity());

        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        new SettingsPageInteractor(settings, LibrarySyncHolder.INSTANCE.librarySync()).doSignOut(UserProfile.newInstance(settings));
        signInAndWaitForTheWorker(library, "allaccess@example.com", "allaccess-password");
        GrantedIssueOpeningTest.latestIssue(pages, 0).performClick();
        StartedApp.idleUntil(() -> shadowOf(library).peekNextStartedActivity() != null);
        Intent reading = shadowOf(library).getNextStartedActivity();
        assertEquals(IssueReadingActivity.class.getName(), reading.getComponent().getClassName());
        // Downloaded with the key that download_info gave for the worker's JWT, and decrypted.
        assertEquals("0a1b2c3d-0000-4000-8000-000000000002", Maggio.getInstance()
                .getPresentationInfo(reading.getStringExtra("MaggioReaderIssuePresentationIdentifier")).getIssue().getID());
    }
}
