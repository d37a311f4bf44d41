/*
 * Reads the SampleIssue end to end in IssueReadingActivity: it downloads and prepares the issue,
 * opens the reader visibly, and tells which page is showing by drawing the window and sampling its
 * centre pixel against PAGE_COLOURS. Native graphics mode is what makes drawing produce real
 * pixels. Navigation goes by a synthetic swipe, a tap on a thumbnail grid cell and a
 * table-of-contents row, each followed by a waitFor that advances the main looper until the
 * expected colour shows. Pausing the activity then checks the remembered page.
 */
package fi.selbenix.maggio.reader;

import static fi.selbenix.maggio.reader.SampleIssue.PAGE_COLOURS;
import static fi.selbenix.maggio.reader.SampleIssue.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import android.support.v4.widget.DrawerLayout;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueReadingActivityTest {
    private SampleIssue mSample;

    @After
    public void stopServer() {
        // The SampleIssue built in the test starts a local HttpServer; it is stopped with a
        // zero-second delay after each test.
        mSample.server.stop(0);
    }

    /** The colour drawn at the centre of the screen. */
    private static int centre(View root) {
        // Drawing the whole decor view rather than the pager means an open drawer or grid also
        // shows in the sampled pixel.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap.getPixel(root.getWidth() / 2, root.getHeight() / 2);
    }

    private static void drag(View view, float fromX, float toX) {
        // All events share one down time; the ten moves step a tenth of the distance 10 ms apart
        // and the up comes at 110 ms, so with a width of 1000 a drag from 800 to 100 moves through
        // 730, 660 and so on down to 100.
        long start = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static PageView firstPageView(View view) {
        // Depth-first search that returns the first page view of the first SpreadView found, or
        // null when a subtree has none.
        if (view instanceof SpreadView) {
            return ((SpreadView) view).getPageViews().get(0);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PageView found = firstPageView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void issueIsReadSwipedJumpedThroughGridAndTocAndItsLastPageRemembered() throws Exception {
        mSample = new SampleIssue();
        SampleIssue.configureMaggio();
        LibraryIssue libraryIssue = mSample.downloadAndPrepare();
        Intent intent = libraryIssue.intentForReadingActivity(RuntimeEnvironment.getApplication(), null);
        ActivityController<IssueReadingActivity> controller = Robolectric.buildActivity(IssueReadingActivity.class, intent).setup().visible();
        IssueReadingActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        SpreadPager pager = activity.findViewById(R.id.maggioReaderSpreadsPager);

        waitFor(() -> centre(root) == PAGE_COLOURS[0]);

        // Dragging from 80% to 10% of the width moves right to left, toward the next page, which
        // is stop point 1 with the second colour.
        drag(pager, pager.getWidth() * 0.8f, pager.getWidth() * 0.1f);
        waitFor(() -> pager.getCurrentStopPoint() == 1 && centre(root) == PAGE_COLOURS[1]);

        activity.findViewById(R.id.show_thumbnail_grid_button).performClick();
        ViewGroup grid = activity.findViewById(R.id.thumbnail_grid_view);
        // Three cells, one per sample page; clicking the third cell's page view jumps to the third
        // page.
        waitFor(() -> grid.getChildCount() == 3);
        firstPageView(grid.getChildAt(2)).performClick();
        waitFor(() -> centre(root) == PAGE_COLOURS[2]);

        // The drawer settles only as it is drawn, so each wait draws first.
        activity.findViewById(R.id.show_thumbnail_grid_button).performClick();
        activity.findViewById(R.id.thumbnail_grid_toc_button).performClick();
        ListView toc = activity.findViewById(R.id.maggioReaderIssueTocListView);
        DrawerLayout drawer = activity.findViewById(R.id.maggioReaderIssueReadingActivityDrawerLayout);
        waitFor(() -> centre(root) != 0 && drawer.isDrawerOpen(toc) && toc.getChildCount() == 2);
        // The TOC has two rows for the sample's two articles; row 1 is the second article, which
        // starts on the second page, so that colour should show and the drawer close.
        toc.performItemClick(toc.getChildAt(1), 1, 1);
        waitFor(() -> centre(root) == PAGE_COLOURS[1] && !drawer.isDrawerOpen(toc));

        controller.pause();
        // Pausing stores the page index under a key with the issue guid; 1 is the page the TOC
        // jump left showing.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("lastPageIndex.sample-1", -1));
        // After the pause the thumbnail grid is no longer in the view tree.
        assertTrue(activity.findViewById(R.id.thumbnail_grid_view) == null);
    }
}
