package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.reader.MaggioGlobals;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.AppdataServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class LibraryLaunchTest {
    private static AppdataServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppdataServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void launchOpensLibraryWithConfiguredTabsCoversAndFixedPages() throws Exception {
        // A device grants these at install; Robolectric has no EGL, so the bitmap limits come from a
        // Canvas as the reader's page view gives them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        MaggioGlobals.CANVAS.init(new Canvas());

        final ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        final Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(launch.get()).getNextStartedActivity()) != null);
        assertNotNull("LaunchActivity never opened the library", started[0]);
        assertEquals(LibraryActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(launch.get().isFinishing());

        final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, started[0]).setup().get();
        final ViewPager pager = library.findViewById(R.id.m_viewpager);
        final LibraryPageAdapter pages = (LibraryPageAdapter) pager.getAdapter();
        idleUntil(() -> pages.getCount() == 6);
        assertEquals(6, pages.getCount());
        String[] titles = {"Morning", "Evening", "News"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pages.getPageTitle(i).toString());
        }
        Class<?>[] fixedPages = {BookmarksFragment.class, DownloadedIssuesFragment.class, SettingsPageFragment.class};
        for (int i = 0; i < fixedPages.length; i++) {
            pager.setCurrentItem(3 + i, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fixedPages[i].isInstance(pages.getFragmentAt(3 + i)));
            assertNotNull(pages.getFragmentAt(3 + i).getView());
        }

        pager.setCurrentItem(0, false);
        final Fragment morning = pages.getFragmentAt(0);
        // The latest issue's cover: the served 120x185 image in place of the 32x32 placeholder.
        idleUntil(() -> {
            ImageView cover = morning.getView().findViewById(R.id.m_image);
            return cover != null && cover.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 120;
        });
        Bitmap cover = ((BitmapDrawable) ((ImageView) morning.getView().findViewById(R.id.m_image)).getDrawable()).getBitmap();
        assertEquals(120, cover.getWidth());
        assertEquals(185, cover.getHeight());
    }
}
