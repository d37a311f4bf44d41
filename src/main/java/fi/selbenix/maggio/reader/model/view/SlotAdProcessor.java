/*
 * Asks the ad library which slot ad, if any, should follow each spread of an issue, then inserts
 * the answers into the issue view model and signals completion. It registers a slot listener and
 * reports a page view for each eligible spread, tagging each one with the spread's index. It then
 * waits for replies that carry that index back, and the reply for the last reported spread
 * triggers the insertion. If ads are still downloading, the page views wait for the listener's
 * all-downloaded callback. A two-second timer, restarted on each reply, cancels processing and
 * completes without inserting anything.
 */
package fi.selbenix.maggio.reader.model.view;

import android.os.Handler;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.Mutable;
import fi.selbenix.richiekit.MutableBoolean;

import java.util.ArrayList;
import java.util.List;

public class SlotAdProcessor {
    private static final long TIMEOUT_MS = 2000;

    /**
     * The ad manager fills all three roles here; the overload takes them separately.
     */
    public static void processAdSlot(AdManager adManager, IssueViewModel issue, CompletionListener completionListener) {
        SlotAdProcessor.processAdSlot(adManager, adManager, adManager, issue, completionListener);
    }

    static void processAdSlot(AdManager adManager, AdManagerListening adManagerListening, SlotAds slotAds,
                              IssueViewModel issue, CompletionListener completionListener) {
        // An issue with at most one spread, or with no slot name, completes at once: no ad can
        // follow the final spread.
        if (issue.spreadCount() <= 1) {
            Log.debug("Not enough pages for slot ads.");

            completionListener.onComplete();
            return;
        }

        // Stays -1 until performPageViews sets it; the listener compares reply indices against it.
        Mutable<Integer> lastSpreadIndex = new Mutable<>(-1);

        String slotName = issue.getAdSlotName();
        if (slotName == null) {
            completionListener.onComplete();
            return;
        }

        List<SlotAdInfo> slotAdInfos = new ArrayList<>();

        // The no-argument Handler binds to the calling thread's Looper, so this must run on such a
        // thread, and the timeout fires there.
        Handler timeoutHandler = new Handler();

        MutableBoolean isCanceled = new MutableBoolean(false);

        // A snapshot taken at call time; it decides whether onAllAdsDownloaded sends the page
        // views.
        MutableBoolean isDownloadingSlotAds = new MutableBoolean(AdsPrivateApi.isDownloadingSlotAds(adManager));

        AdManager.SlotListener slotListener = getSlotListener(adManagerListening, issue, completionListener,
                lastSpreadIndex, slotAdInfos, timeoutHandler, isCanceled, slotAds, slotName, isDownloadingSlotAds);

        // Registered before any page view is sent, so every reply finds the listener in place.
        adManagerListening.addSlotListener(slotListener);

        // If ads are already downloading, the page views are performed once all ads have been downloaded
        if (!isDownloadingSlotAds.getValue()) {
            performPageViews(adManagerListening, slotAds, issue, completionListener,
                    lastSpreadIndex, slotName, timeoutHandler, isCanceled, slotListener);
        }
    }

    private static AdManager.SlotListener getSlotListener(final AdManagerListening adManagerListening,
                                                          final IssueViewModel issue,
                                                          final CompletionListener completionListener,
                                                          final Mutable<Integer> lastSpreadIndex,
                                                          final List<SlotAdInfo> slotAdInfos,
                                                          final Handler timeoutHandler,
                                                          final MutableBoolean isCanceled,
                                                          final SlotAds slotAds,
                                                          final String slotName,
                                                          final MutableBoolean isDownloadingSlotAds) {
        return new AdManager.SlotListener() {
            @Override
            public final void onAdAvailable(SlotAdFlight flight, String userInfo) {
                // After a timeout, late replies are ignored and the issue is left unchanged.
                if (isCanceled.getValue()) {
                    return;
                }

                // Each reply restarts the two-second window, so the limit applies to the gap
                // between replies, not to the whole run.
                resetTimeoutHandler(timeoutHandler, isCanceled, adManagerListening, this, completionListener);

                Log.debug("Flight '" + flight + "', userInfo '" + userInfo + "'");
                try {
                    // userInfo carries the spread index as text, as sent by performPageViews. A
                    // non-numeric value is logged and the reply is dropped.
                    int spreadIndex = Integer.parseInt(userInfo);

                    boolean isLastSpread = spreadIndex == lastSpreadIndex.getObject();

                    if (flight != null) {
                        // A null flight means no ad for that spread. Otherwise the ad goes after
                        // it: a reply for spread 3 places the ad before the current spread 4.
                        slotAdInfos.add(new SlotAdInfo(flight, spreadIndex + 1));
                    }

                    // The reply for the last spread that got a page view ends processing, because
                    // the last spread never gets a page view.
                    if (isLastSpread) {
                        // Clears the pending timeout so it cannot fire a second completion.
                        timeoutHandler.removeCallbacksAndMessages(null);
                        issue.addSlotInfos(slotAdInfos);

                        postCompletion(adManagerListening, this, completionListener);
                    }
                } catch (Exception e) {
                    Log.error(e);
                }
            }

            @Override
            public final void onAllAdsDownloaded() {
                // Only needed when downloads were running at start; otherwise processAdSlot has
                // already sent the page views.
                if (isDownloadingSlotAds.getValue()) {
                    performPageViews(adManagerListening, slotAds, issue, completionListener,
                            lastSpreadIndex, slotName, timeoutHandler, isCanceled, this);
                }
            }
        };
    }

    private static void performPageViews(final AdManagerListening adManagerListening, SlotAds slotAds,
                                         final IssueViewModel issue, final CompletionListener completionListener,
                                         Mutable<Integer> lastSpreadIndex, String slotName,
                                         Handler timeoutHandler,
                                         MutableBoolean isCanceled,
                                         AdManager.SlotListener slotListener) {
        // The final spread never gets a page view, since no ad can be inserted after it. Example:
        // for five spreads indexed 0 to 4, with spread 2 barring ads after it, page views go to 0,
        // 1 and 3, and lastSpreadIndex becomes 3.
        SpreadViewModel lastSpread = issue.getSpread(issue.spreadCount() - 1);
        // The last spread that gets a page view below.
        for (SpreadViewModel spreadViewModel : issue.getSpreads()) {
            if (!spreadViewModel.noAdsAfter() && spreadViewModel != lastSpread) {
                // If no spread qualifies it stays -1, no reply can match, and only the timeout
                // completes processing.
                lastSpreadIndex.setObject(spreadViewModel.getIndexInIssue());
            }
        }

        for (SpreadViewModel spreadViewModel : issue.getSpreads()) {
            if (spreadViewModel.noAdsAfter()) {
                continue;
            }

            if (spreadViewModel == lastSpread) {
                continue;
            }

            Log.debug("Calling pageViewDidOccur for slot '" + slotName + "', spread index: " + spreadViewModel.getIndexInIssue());
            // The index is sent as the user info string that comes back in onAdAvailable.
            slotAds.pageViewDidOccur(slotName, "" + spreadViewModel.getIndexInIssue());
        }

        // The timeout starts only after every page view has been sent.
        resetTimeoutHandler(timeoutHandler, isCanceled, adManagerListening, slotListener, completionListener);
    }

    private static void resetTimeoutHandler(Handler timeoutHandler, MutableBoolean isCanceled,
                                            AdManagerListening adManagerListening,
                                            AdManager.SlotListener slotListener,
                                            CompletionListener completionListener) {
        // This handler is created for a single run, so clearing it removes only the previous
        // timeout.
        timeoutHandler.removeCallbacksAndMessages(null);

        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                Log.error("Slot ad selector timed out! Canceling processing.");

                // The flag stops later replies from collecting ads or changing the issue.
                isCanceled.setValue(true);

                postCompletion(adManagerListening, slotListener, completionListener);
            }
        }, TIMEOUT_MS);
    }

    /**
     * Reached from the last expected reply or from the timeout; each path first disarms the other,
     * by removing the timeout or by setting the cancel flag.
     */
    private static void postCompletion(AdManagerListening adManagerListening,
                                       AdManager.SlotListener slotListener,
                                       CompletionListener completionListener) {
        adManagerListening.removeSlotListener(slotListener);

        completionListener.onComplete();
    }

    public interface CompletionListener {
        void onComplete();
    }
}
