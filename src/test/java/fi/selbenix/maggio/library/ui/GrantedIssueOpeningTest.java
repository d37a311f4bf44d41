/*
 * Taps the first tab's latest cover twice. Signed out, the tap starts LoginActivity; after
 * sign-in, the next tap starts IssueReadingActivity for the morning product. The reader's
 * presentation, found through the id in the intent, must hold the expected issue. The reading
 * screen is then drawn repeatedly until its centre pixel matches the first page's colour.
 * latestIssue is also used by LibraryLaunchTest to find the clickable view around a tab's cover.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A tap on a morning cover opens the issue for reading once the signed-in user's dist authorization grants it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrantedIssueOpeningTest extends StartedApp {
    /** The view holding the tab's latest cover, once the served cover shows: the one a tap lands on. */
    static View latestIssue(LibraryPageAdapter pages, int tab) throws InterruptedException {
        // A one-element array lets the polling lambda hand back the image view it found.
        ImageView[] cover = new ImageView[1];
        // The && chain runs each step only when the one before it held. The assignment in the
        // middle keeps the view once it exists, and the 120-pixel width marks the served cover
        // rather than a placeholder.
        StartedApp.idleUntil(() -> pages.getFragmentAt(tab) != null && pages.getFragmentAt(tab).getView() != null
                && (cover[0] = pages.getFragmentAt(tab).getView().findViewById(R.id.m_image)) != null
                && cover[0].getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover[0].getDrawable()).getBitmap().getWidth() == 120);
        View latest = cover[0];
        // Climbs the parents to the first view with a click listener; a parent that is not a View
        // fails the cast.
        while (!latest.hasOnClickListeners()) {
            latest = (View) latest.getParent();
        }
        return latest;
    }

    @Test
    public void grantedIssueIsDownloadedAndOpensForReading() throws Exception {
        StartedApp.prepareHost();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, StartedApp.launch()).setup().get();
        LibraryPageAdapter pages = (LibraryPageAdapter) ((ViewPager) library.findViewById(R.id.m_viewpager)).getAdapter();
        View latest = latestIssue(pages, 0);

        // Signed out, the tap asks for sign-in instead.
        latest.performClick();
        // Peeks so that the wait leaves the recorded start in place for the next line to take.
        StartedApp.idleUntil(() -> shadowOf(library).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());

        LoginActivity login = StartedApp.signIn("reader-password");
        StartedApp.idleUntil(login::isFinishing);
        assertEquals(login.getIntent().getComponent(), shadowOf(library).getNextStartedActivity().getComponent()); // opened by the settings page
        // The same view as before sign-in; its click now leads to reading.
        latest.performClick();
        StartedApp.idleUntil(() -> shadowOf(library).peekNextStartedActivity() != null);
        Intent reading = shadowOf(library).getNextStartedActivity();
        assertEquals(IssueReadingActivity.class.getName(), reading.getComponent().getClassName());
        assertEquals("morning", reading.getStringExtra("ProductTag"));
        // Downloaded, decrypted and prepared: the reader is handed the tapped issue, and shows its first page.
        assertEquals("0a1b2c3d-0000-4000-8000-000000000002", Maggio.getInstance()
                .getPresentationInfo(reading.getStringExtra("MaggioReaderIssuePresentationIdentifier")).getIssue().getID());
        // Built visible so the decor view is laid out and has a size to draw into.
        View root = Robolectric.buildActivity(IssueReadingActivity.class, reading).setup().visible().get().getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draws may not yet show the page, so the bitmap is redrawn on every poll.
        StartedApp.idleUntil(() -> {
            root.draw(new Canvas(drawn));
            return drawn.getPixel(root.getWidth() / 2, root.getHeight() / 2) == 0xFFF7AA94; // page 1's #F5AA96 in the reader's RGB 565
        });
    }
}
