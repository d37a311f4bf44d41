/*
 * Walks the news tab end to end. Signed out, a tap on the feed's first article shows an alert
 * instead of opening it; the alert's neutral button starts sign-in, whose result is fed back to
 * the library screen, and the wait ends once the entitlements give access to the morning product.
 * A second tap opens the article screen with the tapped article's id. The test then checks the
 * page's base URL, fetches a photo through it on a background thread, swipes to the next article,
 * and routes a photo link through the web view client to the gallery fragment.
 * firstArticleOfNewsTab is shared with NewsSlotAdTest; textOf and webViewOfPage find views by
 * their text or by the HTML they loaded.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.entitlements.IssueAccess;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.LibraryPageAdapter;
import fi.selbenix.swiper.SwiperView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app started on the stand-in server, its news tab: the articles are for holders of the config's all-access
 * product, so a tap first asks to sign in; signed in, the article opens, a swipe shows the next and a photo the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class NewsTabTest extends StartedApp {
    /**
     * The id of the feed's first article: the opening intent carries it, and the page's base URL
     * ends with it.
     */
    private static final String FIRST = "5e0a1000-0000-4000-8000-000000000001";
    /**
     * Only passed to shouldOverrideUrlLoading; nothing is fetched from it.
     */
    private static final String PHOTO_LINK = "https://publisher.example/photos/1";

    /**
     * Blocking read of a whole URL body. IOException is wrapped unchecked so the read fits a
     * Supplier for supplyAsync; a failure then comes out of get() as an ExecutionException.
     */
    private static byte[] read(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void tabListsTheFeedSignedInATapOpensTheArticleASwipeTheNextAndAPhotoTheGallery() throws Exception {
        StartedApp.prepareHost();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, StartedApp.launch()).setup().get();
        View firstCell = firstArticleOfNewsTab(library);

        // Without the all-access product the article stays closed and the alert offers sign-in.
        firstCell.performClick();
        // No activity start is recorded for the tap, so the article did not open.
        assertNull(shadowOf(library).getNextStartedActivity());
        AlertDialog noAccess = (AlertDialog) ShadowDialog.getLatestDialog();
        noAccess.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Sign-in is started for a result, so LoginActivity is built from that intent and its
        // result is handed back to the library below.
        ShadowActivity.IntentForResult signIn = shadowOf(library).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn.intent).setup().get();
        StartedApp.enterCredentials(login, "reader-password");
        StartedApp.idleUntil(login::isFinishing);
        // Robolectric does not pass results between activities on its own; receiveResult delivers
        // the login's result intent to the library as onActivityResult would.
        shadowOf(library).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        // Tapping before access shows up would raise the same alert again, so the test waits for
        // the entitlements to catch up.
        StartedApp.idleUntil(() -> MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider().accessToProduct("morning") == IssueAccess.HAS_ACCESS);

        firstCell.performClick();
        Intent opened = shadowOf(library).getNextStartedActivity();
        assertEquals(NewsArticleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(FIRST, opened.getStringExtra(NewsArticleActivity.SOURCE_ARTICLE_ID));

        NewsArticleActivity article = Robolectric.buildActivity(NewsArticleActivity.class, opened).setup().get();
        SwiperView swiper = (SwiperView) ((FrameLayout) article.findViewById(R.id.m_articles_swiperview_container)).getChildAt(0);
        assertEquals(0, swiper.getCurrentPageIndex());
        // Found by the HTML it loaded, so the lookup does not depend on the swiper's child order.
        WebView first = webViewOfPage(swiper, "The harbour stays open");
        String baseUrl = shadowOf(first).getLastLoadDataWithBaseURL().baseUrl;
        // Any port is accepted. The path is the article id plus a trailing slash, so a relative
        // name such as 1.png resolves under it. The URL doubles as the failure message.
        assertTrue(baseUrl, baseUrl.matches("http://localhost:\\d+/" + FIRST + "/"));
        // The article's photo is downloaded and served to the page from the local article server.
        CompletableFuture<byte[]> photo = CompletableFuture.supplyAsync(() -> read(baseUrl + "1.png"));
        // The blocking read runs on the common pool while idleUntil polls for its completion on
        // the test's thread.
        StartedApp.idleUntil(photo::isDone);
        // The bytes must equal the file on disk, so the page is served the image unchanged.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/served/news/images/1.png").toPath()), photo.get());

        // The feed's ad slot gets no ad from the stand-in's selector, so the swipe reaches the next article directly.
        swiper.beginFakeDrag();
        // 70% of the width toward the next page, past the halfway point, so the release settles
        // forward.
        swiper.fakeDragBy(-swiper.getWidth() * 0.7f);
        swiper.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idle();
        // The swipe lands on index 1 directly, with no -1 ad page in between.
        assertEquals(1, swiper.getCurrentPageIndex());
        assertNotNull(webViewOfPage(swiper, "The path links the town centre"));

        // Back to the first article without animation; its web view client is the one given the
        // photo link.
        swiper.setCurrentPageIndex(0, false);
        // true means the client takes the link over instead of letting the web view load it.
        assertTrue(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, PHOTO_LINK));
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up after idling the looper, so pending fragment transactions have run.
        assertNotNull(article.getSupportFragmentManager().findFragmentByTag("photo_gallery"));
    }

    /** Opens the news tab and returns the cell of the feed's first article once the feed is listed. */
    static View firstArticleOfNewsTab(LibraryActivity library) throws InterruptedException {
        ViewPager pager = library.findViewById(R.id.m_viewpager);
        LibraryPageAdapter pages = (LibraryPageAdapter) pager.getAdapter();
        // Waits until the adapter has more than two pages and the third is titled News; index 2 is
        // then used as the news tab.
        StartedApp.idleUntil(() -> pages.getCount() > 2 && "News".equals(pages.getPageTitle(2).toString()));
        // Without smooth scrolling the page is current at once; the idle that follows lets its
        // fragment be created and attached.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        NewsFragment news = (NewsFragment) pages.getFragmentAt(2);

        RecyclerView list = news.getView().findViewById(R.id.m_news_grid);
        View[] firstCell = new View[1];
        // Polls the list's attached children until one holds the first headline, so the wait also
        // covers the feed's loading. If several cells match, the last one scanned is kept.
        StartedApp.idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (textOf(list.getChildAt(i)).contains("Harbour opens for the winter season")) {
                    firstCell[0] = list.getChildAt(i);
                }
            }
            return firstCell[0] != null;
        });
        return firstCell[0];
    }

    /**
     * Joins, depth first, the text of every TextView under the view, with a newline after each
     * child's text. A view that is neither a TextView nor a ViewGroup gives an empty string.
     */
    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(textOf(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return text.toString();
    }

    /**
     * Returns the web view of the first page whose last loaded HTML contains body, and throws if
     * none does. Each page must be a FrameLayout with the web view as its first child, or the
     * casts fail.
     */
    private static WebView webViewOfPage(SwiperView swiper, String body) {
        for (int i = 0; i < swiper.getChildCount(); i++) {
            WebView webView = (WebView) ((FrameLayout) swiper.getChildAt(i)).getChildAt(0);
            if (shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(body)) {
                return webView;
            }
        }
        throw new AssertionError("no page with " + body);
    }
}
