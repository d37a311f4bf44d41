/*
 * Checks that the latest-issues, multi-product and downloaded-issues loaders, attached to one
 * headless fragment, deliver their issues again after the activity is stopped and restarted. One
 * ready row is inserted through the content provider first. Each listener call is appended to a
 * list, so the test sees both the first delivery and the repeated one.
 */
package fi.selbenix.maggio.library.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.DatabaseIssue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The issue loaders of the library screens, over the app's own content provider. */
@RunWith(RobolectricTestRunner.class)
public class IssueLoadersTest {
    @Test
    public void screenStartedAgainListsItsIssuesAgain() throws Exception {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        ContentValues row = new ContentValues();
        // Every text column gets "morning", so the row's product fields match the "morning"
        // product the multi-product loader is asked for.
        for (String column : new String[]{"guid", "created_at", "updated_at", "name", "product_name", "product_tag", "variant_name"}) {
            row.put(column, "morning");
        }
        for (String column : new String[]{"published", "metadata_version", "package_version"}) {
            row.put(column, 1);
        }
        row.put("published_at", "2026-12-16T06:00:00+0000");
        row.put("process_state", LibraryContract.RemoteIssues.PROCESS_STATE_READY);
        screen.get().getContentResolver().insert(LibraryContract.RemoteIssues.CONTENT_URI, row);

        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so its loader manager can be used on the next
        // lines.
        screen.get().getSupportFragmentManager().beginTransaction().add(fragment, "issues").commitNow();
        List<List<DatabaseIssue>> latest = new ArrayList<>(), products = new ArrayList<>(), downloaded = new ArrayList<>();
        // The three loaders share one loader manager, so each gets a distinct id (1, 2, 3) to keep
        // its loader apart from the others.
        new LatestIssuesLoader(screen.get(), fragment, fragment.getLoaderManager(), null, 1).setListener((l, issues) -> latest.add(issues));
        new MultiProductLoader(screen.get(), fragment, fragment.getLoaderManager(), new String[]{"morning"}, 2).setListener((l, issues) -> products.add(issues));
        new DownloadedIssuesLoader(screen.get(), fragment.getLoaderManager(), fragment, 3).setListener((l, issues) -> downloaded.add(issues));
        // The first delivery of every loader must arrive before the lifecycle is cycled; otherwise
        // a later delivery could not be told apart from a restart.
        idleUntil(() -> !latest.isEmpty() && !products.isEmpty() && !downloaded.isEmpty());

        // Back on the screen, each loader hands on its cursor again.
        screen.pause().stop().start().resume();
        idleUntil(() -> latest.size() > 1 && products.size() > 1 && downloaded.size() > 1);
        // The latest delivery of each loader, after the restart, still holds exactly the one
        // inserted row.
        assertEquals(1, latest.get(latest.size() - 1).size());
        assertEquals(1, products.get(products.size() - 1).size());
        assertEquals(1, downloaded.get(downloaded.size() - 1).size());
    }

    /**
     * Polls up to 500 times. Each pass runs main-looper tasks due within the next 100 ms, then
     * sleeps 10 ms so background work can move on. If the condition is still false after the last
     * pass, the assert fails with "timed out".
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
