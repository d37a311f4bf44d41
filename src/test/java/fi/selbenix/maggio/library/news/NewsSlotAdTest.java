/*
 * Drives the article swiper from the news feed's first article, through the ad slot, and on to the
 * next article. The server's overlay directory is switched to the slot-ad files before the app
 * starts. The test signs in, waits until the ad manager has a flight for the news-articles slot,
 * then opens the article and swipes twice with the private swipe helper. shown picks the page
 * whose left edge equals the swiper's scroll offset. The ad page reports index -1, between the
 * articles at 0 and 1, and the toolbar's y is checked on the ad and on the next article.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import fi.selbenix.ads.AdView;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.ads.AdManagerHolder;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.swiper.SwiperView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The news feed's ad slot in the article swiper, with an ad selector of the test's own (src/test/resources/slotads)
 * that offers a native ad for the slot: the ad page comes between two articles, with the toolbar moved out over it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsSlotAdTest extends StartedApp {
    @Test
    public void swiperPutsTheSlotAdPageBetweenTwoArticles() throws Exception {
        // Set before anything is launched, so the slot-ad files are in place from the app's first
        // request.
        server.overlay = new File("src/test/resources/slotads/served");
        StartedApp.prepareHost();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, StartedApp.launch()).setup().get();
        LoginActivity login = StartedApp.signIn("reader-password");
        StartedApp.idleUntil(login::isFinishing);
        View first = NewsTabTest.firstArticleOfNewsTab(library);
        // The selector offers the ad once its package is in.
        StartedApp.idleUntil(() -> AdManagerHolder.INSTANCE.adManager().nextFlightForSlot("news-articles") != null);
        first.performClick();

        // The activity is built from the intent the click started and made visible, so its views
        // are laid out and have real sizes for the swipes and the drawing below.
        NewsArticleActivity article = Robolectric.buildActivity(NewsArticleActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().visible().get();
        // The swiper has no id of its own; it is the container's first child.
        SwiperView swiper = (SwiperView) ((FrameLayout) article.findViewById(R.id.m_articles_swiperview_container)).getChildAt(0);
        View toolbar = article.findViewById(R.id.m_articles_toolbar_scrollindicator);
        // Index 0 is the tapped article.
        assertEquals(0, swiper.getCurrentPageIndex());

        swipe(swiper);
        // After one swipe the ad page is current, and it reports index -1 rather than 1.
        assertEquals(-1, swiper.getCurrentPageIndex());
        AdView ad = (AdView) shown(swiper);
        // The ad is drawn into this ARGB_8888 bitmap again on every poll until its centre pixel
        // shows the expected opaque colour, since the ad's content can arrive after the page
        // settles.
        Bitmap drawn = Bitmap.createBitmap(swiper.getWidth(), swiper.getHeight(), Bitmap.Config.ARGB_8888);
        StartedApp.idleUntil(() -> {
            ad.draw(new Canvas(drawn));
            return drawn.getPixel(ad.getWidth() / 2, ad.getHeight() / 2) == 0xFFFF7F00; // the ad's color layer
        });
        // A zero height would make the position check below pass trivially, so the toolbar must be
        // laid out.
        assertTrue(toolbar.getHeight() > 0);
        // A y of minus its own height puts the toolbar's bottom at the top edge, fully out of
        // view; the 0.5 tolerance allows for float positions.
        assertEquals(-toolbar.getHeight(), toolbar.getY(), 0.5f);

        swipe(swiper);
        // The second swipe goes from the ad page to index 1, and the toolbar is back at y 0.
        assertEquals(1, swiper.getCurrentPageIndex());
        assertEquals(0, toolbar.getY(), 0.5f);
        // The shown page is a frame whose first child is the web view; its last loaded HTML
        // identifies the second article.
        assertTrue(shadowOf((WebView) ((FrameLayout) shown(swiper)).getChildAt(0)).getLastLoadDataWithBaseURL().data
                .contains("The path links the town centre"));
    }

    /**
     * Returns the child whose left edge equals the scroll offset, that is, the page the viewport
     * starts on. If no child lines up, for example mid-scroll, it throws.
     */
    private static View shown(SwiperView swiper) {
        for (int i = 0; i < swiper.getChildCount(); i++) {
            if (swiper.getChildAt(i).getLeft() == swiper.getScrollX()) {
                return swiper.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** A fake drag most of the way to the next page, let go, and the animation run until the pager settles. */
    private static void swipe(SwiperView swiper) throws InterruptedException {
        // A one-element array lets the anonymous listener write a state that the lambda below
        // reads. It starts at dragging so the wait cannot end before the pager reports idle.
        int[] state = {ViewPager.SCROLL_STATE_DRAGGING};
        ViewPager.OnPageChangeListener settling = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int newState) {
                state[0] = newState;
            }
        };
        swiper.addOnPageChangeListener(settling);
        swiper.beginFakeDrag();
        // A negative offset of 70% of the width drags toward the next page, past the halfway
        // point, so the release settles forward.
        swiper.fakeDragBy(-swiper.getWidth() * 0.7f);
        swiper.endFakeDrag();
        // The settle is driven by scroll computation, which normally runs while drawing; nothing
        // draws here, so each poll runs it until the listener sees idle.
        StartedApp.idleUntil(() -> {
            swiper.computeScroll(); // as a drawn frame does
            return state[0] == ViewPager.SCROLL_STATE_IDLE;
        });
        // Removed so that later swipes don't keep writing into this call's state array.
        swiper.removeOnPageChangeListener(settling);
    }
}
