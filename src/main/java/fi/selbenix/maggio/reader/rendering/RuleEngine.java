/*
 * Schedules rendering operations per issue so that the pages a reader needs soonest run first.
 * Public setters and notifications only post work to a private internal handler thread. That
 * thread alone changes the per-issue operation queues, the issue priority list and the executing
 * list. Operations run on a second background thread and hand completion back through the internal
 * thread, which then calls startNextOperation. Issue order comes from reprioritizeIssues, and
 * operation order within the read issue comes from the visible pages, orientation and view mode.
 * Changes to the set of rendering issues reach weakly held listeners on the main thread.
 */
package fi.selbenix.maggio.reader.rendering;

import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class RuleEngine {
    /**
     * Single-method transform that maps a page index to a sort rank; the private constructor
     * limits subclasses to the anonymous ones nested in this class.
     */
    static abstract class Function<T> {
        private Function() {}

        public abstract T function(T input);
    }

    /**
     * Layout reported through setViewMode; TOC_GRID switches page ranking to grid position, and
     * PAGES enables the neighbour tie-break in the operation comparator.
     */
    public enum ViewMode {
        UNKNOWN,
        PAGES,
        PAGES_ZOOMED,
        TOC_GRID
    }

    /**
     * Held weakly, so registering does not keep a listener alive; the add, remove and notify
     * methods all assert the main thread.
     */
    private final List<WeakReference<IssueRenderingLifecycleListener>> mRenderingLifecycleListeners =
            new ArrayList<WeakReference<IssueRenderingLifecycleListener>>();

    /**
     * Maps an issue ID to its pending operations in run order, with index 0 started next; an entry
     * disappears when its last operation is taken or when the issue is removed.
     */
    private HashMap <String, ArrayList<Operation>> mOperationPriorityQueues;
    /**
     * Rebuilt by reprioritizeIssues; startNextOperation walks it in order when no issue is being
     * read.
     */
    private LinkedHashSet<String> mIssueIDPriorityList;                     // priority list for issue IDs
    private ArrayList<String> mDownloadingIssues;                           // list of issue IDs that UI is waiting download to finish
    private ArrayList<String> mPreparingIssues;                             // list of issue IDs downloader is preparing for UI
    private ArrayList<String> mIssuesWithMandatoryPagesProcessed;           // list of issue IDs where mandatory pages have been processed for UI
    /**
     * Null until setVisiblePages first runs; reordering of the read issue is skipped while it is
     * null or empty.
     */
    private int[] mVisiblePages;                                            // array of page indices currently visible in interface
    private Issue.Orientation mCurrentOrientation;                          // orientation UI is currently in
    private ViewMode mViewMode;                                             // view mode UI is currently in

    /**
     * While set, startNextOperation starts operations only from this issue's queue.
     */
    private String mCurrentlyReadingIssueID;
    private Handler mInternalQueue; // only access *Queue and mExecutingOperations from this thread
    private Handler mOperationsBackgroundQueue;
    private Handler mMainThreadHandler;
    private ArrayList<Operation> mExecutingOperations; // only access *Queue and mExecutingOperations from mInternalQueue
    /**
     * Upper bound on mExecutingOperations; it is 1, so operations run strictly one after another.
     */
    private int mMaxConcurrentOperations;

    public RuleEngine() {
        this.mOperationPriorityQueues = new HashMap<String, ArrayList<Operation>>();
        this.mIssueIDPriorityList = new LinkedHashSet<String>();
        this.mDownloadingIssues = new ArrayList<String>();
        this.mPreparingIssues = new ArrayList<String>();
        this.mIssuesWithMandatoryPagesProcessed = new ArrayList<String>();
        this.mExecutingOperations = new ArrayList<Operation>();


        // A dedicated looper thread serialises every state change in place of locks.
        HandlerThread internalThread = new HandlerThread(this.toString() + ".internal");
        internalThread.start();
        mInternalQueue = new Handler(internalThread.getLooper());

        HandlerThread operationsThread = new HandlerThread(this.toString() + ".operations");
        operationsThread.start();
        mOperationsBackgroundQueue = new Handler(operationsThread.getLooper());

        // The no-argument Handler binds to the constructing thread's looper; callbacks posted here
        // assert the main thread, so the engine must be built on the main thread.
        mMainThreadHandler = new Handler();

        mMaxConcurrentOperations = 1;
        mViewMode = ViewMode.UNKNOWN;

        // Each thread lowers its own scheduling priority from inside, so rendering work yields to
        // the UI.
        mInternalQueue.post(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            }
        });

        mOperationsBackgroundQueue.post(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            }
        });
    }

    /**
     * Written on the caller's thread rather than posted, then read by the comparators on the
     * internal thread.
     */
    public void setViewMode(ViewMode viewMode) {
        this.mViewMode = viewMode;
    }

    /**
     * Posting keeps the enqueue, re-sort and start on the internal thread whichever thread calls.
     */
    public void addOperation(final Operation operation) {
        this.mInternalQueue.post(new Runnable() {
            @Override
            public void run() {
                addOperationInternal(operation);
            }
        });
    }

    public void downloadBegan(final String issueID) {
        this.mInternalQueue.post(new Runnable() {
            @Override
            public void run() {
                Log.info("issueID \'" + issueID + "'.");
                mDownloadingIssues.remove(issueID); // remove first so that no duplicates
                mDownloadingIssues.add(issueID);
                // Remove-then-add moves the ID to the end, so the latest download ranks last among
                // downloads in rules 3 and 4.
                reprioritizeIssues();
            }
        });
    }

    public void mandatoryPagesProcessed(final String issueID) {
        this.mInternalQueue.post(new Runnable() {
            @Override
            public void run() {
                Log.info("issueID \'" + issueID + "'.");
                // Once listed, the issue moves from rule 3 to rule 4 in reprioritizeIssues.
                mIssuesWithMandatoryPagesProcessed.add(issueID);
                reprioritizeIssues(); // TODO: reprioritize all operations as well?
            }
        });
    }

    public void downloadDidEnd(final String issueID) {
        this.mInternalQueue.post(new Runnable() {
            @Override
            public void run() {
                Log.info("issueID \'" + issueID + "'.");
                mDownloadingIssues.remove(issueID);
                // The finished issue's queued operations are cancelled and dropped unless it is
                // the issue being read or listed in mPreparingIssues.
                if ((mCurrentlyReadingIssueID == null || !mCurrentlyReadingIssueID.equals(issueID)) &&
                        !mPreparingIssues.contains(issueID)) {
                    removeIssue(issueID);
                }
                reprioritizeIssues(); // TODO: really need for this?
                // Lets the next issue in priority order start if no operation is executing.
                startNextOperation();
            }
        });
    }

    public void setCurrentlyReadingIssue(final String issueID) {
        this.mInternalQueue.post(new Runnable() {
            @Override
            public void run() {
                Log.info("issueID \'" + issueID + "'.");
                // A non-null reading issue gets an empty queue up front, so its map entry exists
                // before any operation arrives.
                if (issueID != null) {
                    // Make sure that an operation queue exists for the issue.
                    ArrayList<Operation> operationQueue = mOperationPriorityQueues.get(issueID);
                    if (operationQueue == null) {
                        operationQueue = new ArrayList<Operation>();
                        mOperationPriorityQueues.put(issueID, operationQueue);
                    }
                } else if (mCurrentlyReadingIssueID != null && !mDownloadingIssues.contains(mCurrentlyReadingIssueID)) {
                    // if previous issue which was being read was hanging in queue without being downloaded
                    removeIssue(mCurrentlyReadingIssueID);
                }

                // Assigned before re-sorting, so rule 1 and the per-issue sort both see the new
                // issue.
                mCurrentlyReadingIssueID = issueID;
                reprioritizeIssues();
                reprioritizeOperationsForCurrentlyReadingIssue();
                startNextOperation();
            }
        });
    }

    public void setVisiblePages(int[] visiblePages) {
        // Cloned on the caller's thread, so later changes to the caller's array cannot reach the
        // posted work.
        final int[] finalVisiblePages = visiblePages.clone();
        this.mInternalQueue.post(new Runnable() {
            @Override
            public void run() {
                // Visible pages are measured against the read issue's queue, so a reading issue
                // must already be set.
                Assertions.assertTrue(mCurrentlyReadingIssueID != null);

                // Convert visible pages to a string
                StringBuffer visiblePages = new StringBuffer("[ ");
                for (int page = 0; page < finalVisiblePages.length; page ++) {
                    if (page > 0) {
                        visiblePages.append(", ");
                    }
                    visiblePages.append("" + finalVisiblePages[page]);
                }
                visiblePages.append(" ]");
                Log.info("setVisiblePages '" + visiblePages + "'.");

                mVisiblePages = finalVisiblePages;
                reprioritizeOperationsForCurrentlyReadingIssue();
            }
        });
    }

    public void setCurrentOrientation(final Issue.Orientation orientation) {
        this.mInternalQueue.post(new Runnable() {
            @Override
            public void run() {
                Log.info("orientation \'" + orientation + "'.");
                // An unchanged orientation skips the re-sort.
                if (mCurrentOrientation == orientation) {
                    return;
                }
                mCurrentOrientation = orientation;
                reprioritizeOperationsForCurrentlyReadingIssue();
            }
        });
    }

    // Private methods

    private void removeIssue(final String issueID) {
        // Cancel and remove all operations of the issue
        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        // Only queued operations are cancelled; one already taken into mExecutingOperations is no
        // longer in this list and keeps running.
        if (operations != null) {
            for (Operation operation: operations) {
                operation.cancel();
            }
        }
        mOperationPriorityQueues.remove(issueID);
        // Dropping the flag means the issue falls under rule 3 again if it downloads later.
        mIssuesWithMandatoryPagesProcessed.remove(issueID);
    }

    private void reprioritizeIssues() {
        // Asserts the internal thread, which owns every collection read and replaced here.
        Assertions.assertTrue(this.mInternalQueue.getLooper().getThread() == Thread.currentThread());

        /**
         * Priority is currently defined with following rules
         *
         * 1) The issue that is being currently read
         * 2) Issues that are being prepared
         * 3) Issues being downloaded whose mandatory pages have not been processed
         * 4) The rest of issues that are being downloaded
         */
        LinkedHashSet<String> newRenderingIDs = new LinkedHashSet<String>();

        // Rule 1)
        if (mCurrentlyReadingIssueID != null) {
            newRenderingIDs.add(mCurrentlyReadingIssueID);
        }

        // Rule 2)
        for (String issueID : mPreparingIssues) {
            newRenderingIDs.add(issueID);
        }

        // Rule 3)
        for (String issueID : mDownloadingIssues) {
            if (!mIssuesWithMandatoryPagesProcessed.contains(issueID)) {
                newRenderingIDs.add(issueID);
            }
        }

        // Rule 4)
        newRenderingIDs.addAll(mDownloadingIssues);

        // LinkedHashSet ignores IDs already present, so rule 4 appends only downloads whose
        // mandatory pages are processed; reading A with downloads [B, C] and only B processed
        // gives A, C, B. The two diffs below compare this new list with the previous one.
        final LinkedHashSet<String> issueIDsAddedToRendering = new LinkedHashSet<String>(newRenderingIDs);
        issueIDsAddedToRendering.removeAll(mIssueIDPriorityList);
        final LinkedHashSet<String> issueIDsRemovedFromRendering = new LinkedHashSet<String>(mIssueIDPriorityList);
        issueIDsRemovedFromRendering.removeAll(newRenderingIDs);
        // Listeners are notified only when membership changed; a pure reordering posts nothing.
        if (issueIDsAddedToRendering.size() > 0 || issueIDsRemovedFromRendering.size() > 0) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyLifecycleListeners(issueIDsAddedToRendering,
                            issueIDsRemovedFromRendering);
                }
            });
        }

        // Set new rendering issue IDs
        mIssueIDPriorityList = newRenderingIDs;
    }

    public void addRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        Assertions.assertMainThread();
        // Duplicates are not filtered, so a listener added twice is notified twice.
        mRenderingLifecycleListeners.add(new WeakReference<IssueRenderingLifecycleListener>(listener));
    }

    public void removeRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        Assertions.assertMainThread();
        WeakReference<IssueRenderingLifecycleListener> listenerInList = null;
        for (WeakReference<IssueRenderingLifecycleListener> l : mRenderingLifecycleListeners) {
            if (listener == l.get()) {
                listenerInList = l;
                break;
            }
        }
        // Only the first entry referring to the listener is cleared and removed.
        if (listenerInList != null) {
            listenerInList.clear();
            mRenderingLifecycleListeners.remove(listenerInList);
        }
    }

    private void notifyLifecycleListeners(LinkedHashSet<String> issueIDsAddedToRendering,
                                          LinkedHashSet<String> issueIDsRemovedFromRendering) {
        // Ends are delivered before begins, so a listener hears old issues released before new
        // ones start.
        for (String issueID : issueIDsRemovedFromRendering) {
            notifyLifecycleListenersRenderingContextDidEndForIssue(issueID);
        }

        for (String issueID : issueIDsAddedToRendering) {
            notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID);
        }
    }

    /**
     * Notifies lifecycle listeners that the rendering context has begun for that issue
     *
     * @param issueID Issue whose processing has begun
    */
    private void notifyLifecycleListenersRenderingContextDidBeginForIssue(String issueID) {
        Assertions.assertMainThread();
        for (WeakReference<IssueRenderingLifecycleListener> listenerRef : mRenderingLifecycleListeners) {
            IssueRenderingLifecycleListener listener = listenerRef.get();
            // Entries whose listener has been collected are skipped but stay in the list.
            if (listener != null) {
                listener.issueRenderingContextDidBeginForIssue(issueID);
            }
        }
    }

    /**
     * Notifies lifecycle listeners that the rendering context has ended for that issue.
     *
     * @param issueID Issue whose processing has ended.
     */
    private void notifyLifecycleListenersRenderingContextDidEndForIssue(String issueID) {
        Assertions.assertMainThread();
        for (WeakReference<IssueRenderingLifecycleListener> listenerRef : mRenderingLifecycleListeners) {
            IssueRenderingLifecycleListener listener = listenerRef.get();
            if (listener != null) {
                listener.issueRenderingContextDidEndForIssue(issueID);
            }
        }
    }

    /**
     * Posts a begin notification straight to the main thread, outside the membership diff done in
     * reprioritizeIssues.
     */
    public void processingBegan(final String issueID) {
        this.mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID);
            }
        });
    }

    private void reprioritizeOperationsForCurrentlyReadingIssue() {
        Assertions.assertTrue(this.mInternalQueue.getLooper().getThread() == Thread.currentThread());
        ArrayList<Operation> operations = mOperationPriorityQueues.get(mCurrentlyReadingIssueID);

        // Nothing to order without queued operations for the read issue or without visible pages
        // to measure against.
        if (operations == null || operations.size() == 0) {
           return;
        }

        if (mVisiblePages == null || mVisiblePages.length == 0) {
            return;
        }

        /*
         * Make sure that all visible pages are most prior to operations
         *
         * After that we can do finer tailoring
         */
        final Function<Integer> pageIndexPriority = (mViewMode == ViewMode.TOC_GRID) ?
                new Function<Integer>() {
                    @Override
                    public Integer function(Integer pageIndex) {
                        // Grid mode ranks a visible page by its grid position and every other page
                        // after all of them by index; with visible [4,5,6,7], page 6 ranks 2 and
                        // page 1 ranks 1+4=5.
                        int pageOrderInGrid = -1;
                        for (int i = 0; i < mVisiblePages.length; i++) {
                            if (pageIndex == mVisiblePages[i]) {
                                pageOrderInGrid = i;
                                break;
                            }
                        }

                        if (pageOrderInGrid != -1) {
                            return pageOrderInGrid;
                        } else {
                            return pageIndex + mVisiblePages.length;
                        }
                    }
                } :
                new Function<Integer>() {
                    @Override
                    public Integer function(Integer pageIndex) {
                        // Other modes rank by distance to the nearest visible page; with visible
                        // [3,4], page 4 ranks 0, page 7 ranks 3 and page 1 ranks 2.
                        int minimumIndexDistanceToVisiblePage = Integer.MAX_VALUE;
                        for (int i = 0; i < mVisiblePages.length; i++) {
                            // Compare with visible pages array for priority
                            if (pageIndex == mVisiblePages[i]) {
                                // Visible pages get priority zero as they need to be shown
                                // first.
                                return 0;
                            }
                            int distance = Math.abs(mVisiblePages[i] - pageIndex);
                            if (distance < minimumIndexDistanceToVisiblePage) {
                                minimumIndexDistanceToVisiblePage = distance;
                            }
                        }
                        return minimumIndexDistanceToVisiblePage;
                    }
                };

        Collections.sort(operations, new Comparator<Operation>() {
            public int compare(Operation lhs, Operation rhs) {
                // Spread handling applies when the issue uses spread layout and either page
                // carries an ad ID; such pairs skip the orientation split below.
                final boolean usesSpreadLayout = lhs.getIssue().usesSpreadLayout();
                final boolean comparingSpread = usesSpreadLayout &&
                        (lhs.getPage().getAdID() != null || rhs.getPage().getAdID() != null);

                // Outside spread comparisons, an operation in the current orientation sorts before
                // one in the other orientation, whatever its page.
                if (lhs.getOrientation() != rhs.getOrientation() && !comparingSpread) {
                    if (lhs.getOrientation() == mCurrentOrientation) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else if (comparingSpread && lhs.getPageIndex() == rhs.getPageIndex()) {
                    if (lhs.getOrientation() == rhs.getOrientation()) {
                        return 0;
                    } else if (lhs.getOrientation() == Issue.Orientation.LANDSCAPE) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else {
                    // Otherwise the lower page rank runs first.
                    int lhsIndex = pageIndexPriority.function(lhs.getPageIndex());
                    int rhsIndex = pageIndexPriority.function(rhs.getPageIndex());
                    int p = RuleEngine.compare(lhsIndex, rhsIndex);

                    // a visible page and its direct neighbour are ordered by intra-page priority
                    final boolean zoomedMode = mViewMode == ViewMode.PAGES;
                    // In PAGES mode, a page ranked 0 and a different page ranked 1 are ordered by
                    // intra-page priority instead of rank; with visible [3], pages 3 and 4 compare
                    // by getIntraPagePriority.
                    final boolean coverPriority = zoomedMode
                            && lhs.getPageIndex() != rhs.getPageIndex()
                            && Math.abs(lhsIndex - rhsIndex) == 1
                            && (lhsIndex == 0 || rhsIndex == 0);

                    // Equal rank also falls back to intra-page priority, lower first.
                    if (p == 0 || (zoomedMode && coverPriority)) {
                        p = RuleEngine.compare(lhs.getIntraPagePriority(), rhs.getIntraPagePriority());
                    }

                    return p;
                }
            }
        });
    }

    private void reprioritizeOperationsForProcessingOrPreparingIssue(String issueID) {
        Assertions.assertTrue(this.mInternalQueue.getLooper().getThread() == Thread.currentThread());
        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);

        if (operations == null || operations.size() == 0) {
            return;
        }

        /**
         * Order operations by their page index distance from the first page.
         */
        final Function<Integer> pageIndexPriority = new Function<Integer>() {
            @Override
            public Integer function(Integer pageIndex) {
                // The rank equals the absolute page index, so operations run from page 0 upward;
                // pages 5, 0 and 2 sort as 0, 2, 5.
                final int firstPageToDownload = 0;
                if (pageIndex == firstPageToDownload) {
                    return 0;
                } else {
                    return Math.abs(firstPageToDownload - pageIndex);
                }
            }
        };

        Collections.sort(operations, new Comparator<Operation>() {
            public int compare(Operation lhs, Operation rhs) {
                // Collections.sort is stable, so operations on the same page keep their insertion
                // order.
                return RuleEngine.compare(pageIndexPriority.function(lhs.getPageIndex()), pageIndexPriority.function(rhs.getPageIndex()));
            }
        });
    }

    private void addOperationInternal(Operation operation) {
        Assertions.assertTrue(this.mInternalQueue.getLooper().getThread() == Thread.currentThread());
        String issueID = operation.getIssueID();
        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null) {
            operations = new ArrayList<Operation>();
            mOperationPriorityQueues.put(issueID, operations);
        }
        operations.add(operation);

        // The read issue is ordered by visible pages and orientation; any other issue is ordered
        // by page index from the front.
        if (mCurrentlyReadingIssueID != null && issueID.equals(mCurrentlyReadingIssueID)) {
            reprioritizeOperationsForCurrentlyReadingIssue();
        } else {
            reprioritizeOperationsForProcessingOrPreparingIssue(issueID);
        }

        // Starts an operation only if a slot is free; otherwise the new one waits until the
        // running one completes.
        startNextOperation();
    }

    private void startOperation(final Operation operation) {
        this.mOperationsBackgroundQueue.post(new Runnable() {
            @Override
            public void run() {
                // TODO: We should time to avoid possible blocks
                // How long should the runtime budget be? 1s? 5s?
                try {
                    // A cancel that arrives after dequeuing but before the run begins still
                    // prevents the run.
                    if (!operation.isCancelled())
                        operation.run();
                } catch (Exception e) {
                    Log.error("Operation failed", e);
                }

                // Runs complete handler and continues with next Operation if it can be started
                mInternalQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        mExecutingOperations.remove(operation);
                        startNextOperation();
                    }
                });
            }
        });
    }

    // Check if issue has cancelled operations in queue, remove it from there
    // and tell it to be started if there are more operations
    private boolean tryStartingNextOperation(String issueID) {
        Assertions.assertTrue(this.mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null || operations.size() == 0) {
            return true; // Skip/report success over the issue
        }

        // The head is popped whether or not it is cancelled, so each call shrinks the queue by
        // one.
        Operation operation = operations.get(0);
        operations.remove(0);

        if (operation.isCancelled()) {
            return false; // Reached cancelled operation, repeat call
        }

        // Counted as executing before it is posted, so startNextOperation sees the slot as taken.
        this.mExecutingOperations.add(operation);
        // An emptied queue's map entry is removed, so later lookups for the issue return null.
        if (operations.size() == 0) {
            this.mOperationPriorityQueues.remove(issueID);
        }

        startOperation(operation);
        return true;
    }

    // Skip cancelled operations until one is started or the queue runs empty
    private boolean startNextOperationForIssue(String issueID) {
        Assertions.assertTrue(this.mInternalQueue.getLooper().getThread() == Thread.currentThread());
        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);

        if (operations == null || operations.size() == 0) {
            return false; // Operations for issue completed or missing, move from it
        }

        // Loops until an operation starts or the queue empties; each false return has popped one
        // cancelled operation, so the loop always ends. It returns true only when an operation
        // was started.
        int executingBefore = this.mExecutingOperations.size();
        while (!tryStartingNextOperation(issueID)) {}
        return this.mExecutingOperations.size() > executingBefore;
    }

    private void startNextOperation() {
        Assertions.assertTrue(this.mInternalQueue.getLooper().getThread() == Thread.currentThread());

        // With a cap of 1, nothing new starts while an operation runs; the next start comes from
        // that operation's completion.
        if (this.mExecutingOperations.size() >= this.mMaxConcurrentOperations) {
            return;
        }

        if (mCurrentlyReadingIssueID != null) {
            // While an issue is being read, other issues' operations wait even if the read issue's
            // queue is empty.
            startNextOperationForIssue(mCurrentlyReadingIssueID);
        } else {
            // Issues are tried in priority order, and the first that starts an operation ends the
            // search; queues holding only cancelled operations are emptied on the way.
            for (String issueID: mIssueIDPriorityList) {
                if (startNextOperationForIssue(issueID)) {
                    break;
                }
            }
        }
    }

    /**
     * Returns the difference, whose sign gives the negative, zero or positive result Comparator
     * expects.
     */
    private static int compare(int x, int y) {
        return x - y;
    }
}
