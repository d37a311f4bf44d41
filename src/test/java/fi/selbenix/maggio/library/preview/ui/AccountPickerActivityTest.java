/*
 * Stores a preview sign-in response that lists one account, launches the app, and opens the
 * account picker. The first pick is made while the server serves the empty-config files: the
 * progress bar shows, then goes away, and a toast reports the error. With the overlay cleared and
 * the app back in the OK state, the same pick finishes the picker and starts LibraryActivity.
 */
package fi.selbenix.maggio.library.preview.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The preview's account picker: a switch that failed to load the account's config can be tried again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class AccountPickerActivityTest extends StartedApp {
    @Test
    public void switchThatFailedIsReportedAndCanBeTriedAgain() throws Exception {
        // The stored response holds a single account, so position 0 in the list below is that
        // account.
        UserProfile.newInstance(StartedApp.prepareHost()).setString("preview.authResponse",
                "{\"accounts\": [{\"name\": \"Other\", \"server_name\": \"other\", \"richie_app_id_retina\": \"other\"}]}");
        StartedApp.launch();
        AccountPickerActivity picker = Robolectric.buildActivity(AccountPickerActivity.class).setup().get();
        ListView accounts = picker.findViewById(R.id.m_organizations_list_view);
        View progress = picker.findViewById(R.id.m_organizations_progress_bar);

        // The config comes back empty: the switch reports its failure and the list can be used again.
        server.overlay = new File("src/test/resources/empty-config/served");
        // A null view and id 0 are passed; only the position picks the account.
        accounts.performItemClick(null, 0, 0);
        // Checked right after the click, while the config is still loading.
        assertEquals(View.VISIBLE, progress.getVisibility());
        StartedApp.idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals("Error loading account config.", ShadowToast.getTextOfLatestToast());

        // Clearing the overlay serves the normal files again, and the retry waits until the app's
        // state is OK.
        server.overlay = null;
        StartedApp.idleUntil(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        accounts.performItemClick(null, 0, 0);
        StartedApp.idleUntil(picker::isFinishing);
        // A successful switch closes the picker and opens the library.
        assertEquals(LibraryActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }
}
