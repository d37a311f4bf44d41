/*
 * Opens the first article of the news tab from a started library using the test's paywall config,
 * then checks the article screen's top bar: its title, the meter strip for a signed-out reader,
 * the share text and the close button. The article activity is built from the intent the library
 * actually started, so it receives the same extras.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The article screen's bar, with a metered paywall of the test's own config: title, meter strip, share and close. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class NewsArticleToolbarTest extends StartedApp {
    @Test
    public void barShowsTheTitleAndFreeArticlesLeftSharesTheArticleAndCloses() throws Exception {
        // The test server is given the paywall files to serve before the host is prepared and the
        // library starts.
        server.overlay = new File("src/test/resources/paywall/served");
        StartedApp.prepareHost();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, StartedApp.launch()).setup().get();
        // Signed out, the meter lets the article open and counts it.
        NewsTabTest.firstArticleOfNewsTab(library).performClick();
        NewsArticleActivity article = Robolectric.buildActivity(NewsArticleActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
        // Idling the main looper lets the bar and meter strip fill in before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("News", ((TextView) article.findViewById(R.id.m_articles_top_scroll_bar_title)).getText().toString());
        // The meter strip is the first child of the extra-content container; after this one opened
        // article it reads two free articles left.
        PaywallMeterStripView meter = (PaywallMeterStripView) ((ViewGroup) article.findViewById(R.id.m_extra_content_container)).getChildAt(0);
        assertEquals("2 free articles left", meter.getText().toString());

        article.findViewById(R.id.m_articles_top_scroll_bar_share_article_button).performClick();
        // The share button starts a chooser, so the send intent is read from its EXTRA_INTENT. Its
        // text is the article title followed by the article URL.
        Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Harbour opens for the winter season https://publisher.example/news/harbour-opens", share.getStringExtra(Intent.EXTRA_TEXT));

        article.findViewById(R.id.m_articles_top_scroll_bar_close_button).performClick();
        // Close finishes the article activity directly, with no looper idle needed before the
        // check.
        assertTrue(article.isFinishing());
    }
}
