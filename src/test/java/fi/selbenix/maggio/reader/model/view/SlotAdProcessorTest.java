package fi.selbenix.maggio.reader.model.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.SlotAdInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlotAdProcessorTest {
    /** Pages A | B C | D in spread layout, with no ads after C: only the first spread takes an ad. */
    private static IssueViewModel issue() {
        ArrayList<Page> pages = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            pages.add(new Page());
        }
        // Index 2 is page C, the page the layout comment marks as having no ads after it.
        pages.get(2).setNoAdsAfter(true);
        Article article = new Article();
        article.setPages(pages);
        Issue issue = new Issue();
        issue.setUsesSpreadLayout(true);
        issue.setAdSlotName("slot");
        issue.setArticles(new ArrayList<>(Collections.singletonList(article)));
        return new IssueViewModel(issue);
    }

    @Test
    public void theReplyToTheLastPageViewSentCompletesWithoutTimingOut() {
        final List<AdManager.SlotListener> listeners = new ArrayList<>();
        AdManagerListening listening = new AdManagerListening() {
            @Override public void addSlotListener(AdManager.SlotListener listener) { listeners.add(listener); }
            @Override public void removeSlotListener(AdManager.SlotListener listener) { listeners.remove(listener); }
            @Override public void addPersistentListener(AdManager.PersistentListener listener) { }
            @Override public void removePersistentListener(AdManager.PersistentListener listener) { }
        };
        // The ad server answers each page view at once, with no flight.
        SlotAds slotAds = new SlotAds() {
            @Override public void pageViewDidOccur() { }
            @Override public void pageViewDidOccur(String name) { }
            @Override public void pageViewDidOccur(String name, String userInfo) {
                // Iterates over a copy so a listener that removes itself inside onAdAvailable does
                // not break the loop with a ConcurrentModificationException.
                for (AdManager.SlotListener listener : new ArrayList<>(listeners)) {
                    listener.onAdAvailable(null, userInfo);
                }
            }
            @Override public SlotAdFlight nextFlightForSlot(String slotName) { return null; }
        };
        final boolean[] completed = {false};
        // The flag is checked right after the call with no looper idling, so completion must
        // happen within processAdSlot itself.
        SlotAdProcessor.processAdSlot(null, listening, slotAds, issue(), () -> completed[0] = true);
        assertTrue(completed[0]);
    }

    @Test
    public void pagesAfterAnInsertedSlotAdKeepTheirExternalNumbers() {
        IssueViewModel issue = issue();
        // After one slot ad info with the number 1 is added, the test expects getPage(2) and
        // getPage(3) still to report external indices 2 and 3.
        issue.addSlotInfos(Collections.singletonList(new SlotAdInfo(null, 1)));
        assertEquals(2, issue.getPage(2).getIndexForExternalUse());
        assertEquals(3, issue.getPage(3).getIndexForExternalUse());
    }
}
