package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import fi.selbenix.maggio.library.loader.LatestIssuesLoader;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.DatabaseIssue;
import fi.selbenix.maggio.reader.MaggioGlobals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AppdataServer;

/** The app as a whole: it starts, syncs its config and issue list from the stand-in server, and the loaders read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class LibraryStartTest {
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
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static int storedIssues() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(LibraryContract.RemoteIssues.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void startSyncsIssuesThatLoadersReturn() throws Exception {
        // Robolectric has no EGL: the canvas limits are set as the reader's first page draw sets them.
        MaggioGlobals.CANVAS.init(new Canvas());
        // Granted at install on a device, as the manifest asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        await(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK && storedIssues() == 3);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "issues").commitNow();
        List<DatabaseIssue> loaded = new ArrayList<>();
        LatestIssuesLoader loader = new LatestIssuesLoader(activity, fragment, fragment.getLoaderManager(), new String[]{"evening", "morning"}, 1);
        loader.setListener((l, issues) -> loaded.addAll(issues));
        loader.refresh();
        await(() -> !loaded.isEmpty());
        assertEquals(2, loaded.size());
        assertEquals("Evening 16.12.2026", loaded.get(0).getName());
        assertEquals("Morning 16.12.2026", loaded.get(1).getName());
    }
}
