/*
 * Launches the app and checks the library screen. It has six pages: the first three titled from
 * the tab config and the last three fixed fragments. The first tab's cover must arrive at its
 * served size. A second LibraryActivity is then made from the same intent, the sign-in button at
 * the end of its latest-issue view is found, and that screen is destroyed. A front-tab change and
 * an access update are then fired: only the open screen moves to the news tab, and the closed
 * screen's sign-in button keeps its parent.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.ui.view.LatestIssueView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class LibraryLaunchTest extends StartedApp {
    @Test
    public void launchOpensLibraryWithConfiguredTabsCoversAndFixedPages() throws Exception {
        StartedApp.prepareHost();
        Intent started = StartedApp.launch();
        // launch returns the intent the app's start screen started, and it must target the
        // library.
        assertEquals(LibraryActivity.class.getName(), started.getComponent().getClassName());

        final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, started).setup().get();
        final ViewPager pager = library.findViewById(R.id.m_viewpager);
        final LibraryPageAdapter pages = (LibraryPageAdapter) pager.getAdapter();
        StartedApp.idleUntil(() -> pages.getCount() == 6);
        assertEquals(6, pages.getCount());
        String[] titles = {"Morning", "Evening", "News"};
        // Tabs 0 to 2 come from the config in this order.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pages.getPageTitle(i).toString());
        }
        Class<?>[] fixedPages = {BookmarksFragment.class, DownloadedIssuesFragment.class, SettingsPageFragment.class};
        for (int i = 0; i < fixedPages.length; i++) {
            // Each fixed page is made current and the looper idled, so its fragment is created and
            // its view inflated before the checks.
            pager.setCurrentItem(3 + i, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fixedPages[i].isInstance(pages.getFragmentAt(3 + i)));
            assertNotNull(pages.getFragmentAt(3 + i).getView());
        }

        pager.setCurrentItem(0, false);
        final Fragment morning = pages.getFragmentAt(0);
        // The latest issue's cover: the served 120x185 image in place of the 32x32 placeholder.
        StartedApp.idleUntil(() -> {
            // Looked up again on every poll, so a cover view that appears later is still found.
            ImageView cover = morning.getView().findViewById(R.id.m_image);
            return cover != null && cover.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 120;
        });
        Bitmap cover = ((BitmapDrawable) ((ImageView) morning.getView().findViewById(R.id.m_image)).getDrawable()).getBitmap();
        assertEquals(120, cover.getWidth());
        assertEquals(185, cover.getHeight());

        // A screen made and closed again, as on rotation, no longer follows the front tab or the user's access; the
        // open one does.
        ActivityController<LibraryActivity> closed = Robolectric.buildActivity(LibraryActivity.class, started).setup();
        ViewPager closedPager = closed.get().findViewById(R.id.m_viewpager);
        StartedApp.idleUntil(() -> closedPager.getAdapter().getCount() == 6);
        View closedLatest = GrantedIssueOpeningTest.latestIssue((LibraryPageAdapter) closedPager.getAdapter(), 0);
        // Climbs from the clickable view to the enclosing LatestIssueView.
        while (!(closedLatest instanceof LatestIssueView)) {
            closedLatest = (View) closedLatest.getParent();
        }
        // Its last child is taken as the sign-in button and must be a Button.
        View closedSignIn = ((ViewGroup) closedLatest).getChildAt(((ViewGroup) closedLatest).getChildCount() - 1);
        assertTrue(closedSignIn instanceof Button);
        // Runs the remaining lifecycle steps so the screen is fully destroyed before the events
        // below.
        closed.pause().stop().destroy();
        // Switching the front tab to news moves the open pager to index 2, while the destroyed one
        // stays at 0.
        FrontTabTrackerHolder.INSTANCE.getFrontTabTracker().frontTabChangedToTab("news");
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0, closedPager.getCurrentItem());
        MultiEntitlementsProvider entitlements = MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider();
        // Fires the access-updated callback by hand, with the provider passed as its own source.
        entitlements.issueAccessInformationProviderDidUpdateAccessInformation(entitlements);
        // The button still has the closed view as its parent, so the destroyed screen did not
        // rebuild its latest-issue view on the update.
        assertEquals(closedLatest, closedSignIn.getParent());
    }
}
