/*
 * Starts the app class under Robolectric and waits until its state is OK and three issue rows are
 * stored. It then runs LatestIssuesLoader for two names and checks it returns two issues in the
 * order of those names, that an issue row holds its archive and metadata sizes, and that a forced
 * second sync of the unchanged list still records a sync time. Server setup and looper polling
 * come from StartedApp.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import fi.selbenix.maggio.library.loader.LatestIssuesLoader;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.ui.DatabaseIssue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app as a whole: it starts, syncs its config and issue list from the stand-in server, and the loaders read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class LibraryStartTest extends StartedApp {
    private static int storedIssues() {
        // Reads every row through the content resolver; try-with-resources closes the cursor.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(LibraryContract.RemoteIssues.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void startSyncsIssuesThatLoadersReturn() throws Exception {
        StartedApp.prepareHost();
        // Waits on the state and on the rows both, and fails after idleUntil's 1500 rounds.
        StartedApp.idleUntil(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK && storedIssues() == 3);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so its loader manager exists when the loader is
        // made on the next lines.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "issues").commitNow();
        List<DatabaseIssue> loaded = new ArrayList<>();
        LatestIssuesLoader loader = new LatestIssuesLoader(activity, fragment, fragment.getLoaderManager(), new String[]{"evening", "morning"}, 1);
        // The listener only appends, so an empty list means no results yet, which the wait below
        // relies on.
        loader.setListener((l, issues) -> loaded.addAll(issues));
        loader.refresh();
        StartedApp.idleUntil(() -> !loaded.isEmpty());
        assertEquals(2, loaded.size());
        assertEquals("Evening 16.12.2026", loaded.get(0).getName());
        assertEquals("Morning 16.12.2026", loaded.get(1).getName());

        // The feed's sizes are stored with each issue, as the download later reads them.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(LibraryContract.RemoteIssues.CONTENT_URI,
                new String[]{"archive_size", "metadata_size"}, "guid = ?", new String[]{"0a1b2c3d-0000-4000-8000-000000000001"}, null)) {
            // Assumes the issue's row is there; moveToFirst is not checked.
            cursor.moveToFirst();
            assertEquals(7168, cursor.getLong(0));
            assertEquals(976, cursor.getLong(1));
        }
        // Synced again, the unchanged list is answered "not modified", which counts as a sync.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With the timestamp gone the read below yields 0, so only a sync that finishes after this
        // point can make it positive.
        prefs.edit().remove("LibrarySync.lastSyncTimestamp").commit();
        LibrarySyncHolder.INSTANCE.librarySync().syncIssues();
        StartedApp.idleUntil(() -> prefs.getLong("LibrarySync.lastSyncTimestamp", 0) > 0);
    }
}
