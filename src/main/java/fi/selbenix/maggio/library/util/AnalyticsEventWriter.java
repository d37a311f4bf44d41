/*
 * Turns reader navigation callbacks into LibraryEvent records written to LibraryAnalytics, and
 * ignores every callback until configure has run. With page-view duration on, a page event is held
 * as the one pending event with its start time and is written with PageViewDuration in whole
 * seconds when the next page is shown, the thumbnail grid opens, the reading activity is
 * destroyed, or logPendingEvents is called; otherwise page events are written at once.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.richiekit.Log;

import java.util.Date;

public enum AnalyticsEventWriter implements AnalyticsListener {
    INSTANCE;

    /**
     * Key under which the pending event carries its start time in epoch milliseconds.
     */
    private static final String KEY_START_TIME = "start_time";

    private LibraryEvent mPendingPageViewEvent;
    private boolean mPageViewIncludesDuration = false;
    private boolean mConfigured = false;

    /**
     * A second call only logs and still overwrites the duration mode.
     */
    public final void configure(final boolean pageViewIncludesDuration) {
        if (mConfigured) {
            Log.debug("Already configured.");
        }

        mPageViewIncludesDuration = pageViewIncludesDuration;
        mConfigured = true;
    }

    @Override
    public final void onNavigatedToPage(final AnalyticsInfo analyticsInfo, final int pageNumber, final String pageAnalyticsTitle, final String pageAnalyticsCategory, final String pageAnalyticsId, final String lastInput, final String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }

        Log.verbose("Page number: " + pageNumber);
        // analyticsInfo is read here without a null check.
        final LibraryEvent event = LibraryEvent.create("Did navigate to page")
                .withAttribute("Gesture", lastInput)
                .withAttribute("Orientation", orientation)
                .withAttribute("ProductName", analyticsInfo.getProductName())
                .withAttribute("IssueName", analyticsInfo.getIssueTitle())
                .withAttribute("IssuePageNumber", Integer.toString(pageNumber + 1)) // +1 so first page would be 1 and not 0
                .withAttribute("ProductTag", analyticsInfo.getProductTag())
                .withAttribute("IssuePageTitle", pageAnalyticsTitle)
                .withAttribute("IssuePageCategory", pageAnalyticsCategory)
                .withAttribute("PageAnalyticsID",pageAnalyticsId);

        if (mPageViewIncludesDuration) {
            final Date now = new Date();
            // The previous page is flushed before the new one is stored, since addPageViewEvent
            // replaces the pending event and its start time would otherwise be lost.
            sendPendingPageViewEvent(now);
            addPageViewEvent(event, now);
        } else {
            LibraryAnalytics.INSTANCE.write(event);
        }
    }

    @Override
    public final void onNavigatedToThumbnailGrid(final AnalyticsInfo analyticsInfo, String lastInput, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }

        Log.verbose("");
        final Date now = new Date();
        // Flushing here ends the current page view when the grid opens; in non-duration mode
        // nothing is ever pending, so the call returns at once.
        sendPendingPageViewEvent(now);
        LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Did open TOC list"));
    }

    @Override
    public final void onRotated(final AnalyticsInfo analyticsInfo, final String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }

        LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Did rotate to orientation").withAttribute("Orientation", orientation));
    }

    @Override
    public final void onIssueReadingActivityDestroy(final AnalyticsInfo analyticsInfo) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }

        final Date now = new Date();
        // Ends the open page view so its duration covers time up to the reader closing.
        sendPendingPageViewEvent(now);
    }

    @Override
    public final void onLinkClicked(final AnalyticsInfo analyticsInfo, final String linkPageId, final String url) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }

        if (analyticsInfo == null) {
            Log.debug("AnalyticsInfo is missing.");
            return;
        }

        LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Page did open link")
                .withAttribute("IssueGuid", analyticsInfo.getIssueID())
                .withAttribute("IssuePageGuid", linkPageId)
                .withAttribute("URL", url));
    }

    private void sendPendingPageViewEvent(final Date now) {
        // Nothing is written when no event is pending or it lacks a start time.
        if (mPendingPageViewEvent == null ||
                mPendingPageViewEvent.getAttributes() == null ||
                !mPendingPageViewEvent.getAttributes().containsKey(KEY_START_TIME)
                ) {
            return;
        }

        final long startTime = (Long)mPendingPageViewEvent.getAttributes().get(KEY_START_TIME);
        final long landTime = now.getTime();
        final long durationMilliseconds = landTime - startTime;
        // Integer division truncates: a start at 10000 ms and a flush at 13700 ms give 3700 ms and
        // a duration of 3 seconds.
        final long durationSeconds = durationMilliseconds / 1000;

        // negative durations shouldn't be possible, but clock-changes and other annoying things can happen :)
        // assume these durations don't make sense and don't log them
        if (durationSeconds < 0) {
            Log.warn("Invalid duration: " + durationSeconds);
            return;
        }

        // The start time is removed so it is not sent as an attribute, and the pending slot is
        // cleared afterwards so the same view is not written twice.
        mPendingPageViewEvent.getAttributes().remove(KEY_START_TIME);
        LibraryAnalytics.INSTANCE.write(mPendingPageViewEvent.withAttribute("PageViewDuration", durationSeconds));
        mPendingPageViewEvent = null;
    }

    private void addPageViewEvent(final LibraryEvent event, final Date now) {
        mPendingPageViewEvent = event.withAttribute(KEY_START_TIME, now.getTime());
    }

    /**
     * Lets the host write the pending page view without a navigation callback, using the current
     * time as its end.
     */
    public final void logPendingEvents() {
        sendPendingPageViewEvent(new Date());
    }

}
