/*
 * Wraps one piece of page work. run() returns at once if the operation was cancelled beforehand;
 * otherwise it calls doOperation and hands the OperationResults to the listener. A non-null error
 * is reported through operationDidFailWithError, and anything else through operationDidFinish with
 * the result. Subclasses supply the work and the issue and page identity that toString uses.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;

/**
 * A unit of page work that the RuleEngine queues by page and runs on its background thread. The
 * listener hears of the result or the error on that thread.
 */
public abstract class Operation implements Runnable {

    public interface Listener {
        void operationDidFinish(Operation operation, Object result);

        void operationDidFailWithError(Operation operation, Exception error);
    }

    private final boolean mCancellable;
    private volatile boolean mCancelled;
    private Listener mListener;
    private Object mUserInfo;

    /**
     * @param cancellable whether cancel() stops the operation.
     */
    public Operation(boolean cancellable) {
        mCancellable = cancellable;
    }

    @Override
    public void run() {
        // Cancellation is checked only here. A cancel that arrives after doOperation has begun
        // does not stop the listener from being told.
        if (mCancelled) {
            return;
        }
        // doOperation must not return null, because its fields are read below.
        OperationResults results = doOperation();
        // The listener is read once, so a concurrent setListener(null) cannot clear it between the
        // null check and the call.
        Listener listener = mListener;
        if (listener == null) {
            return;
        }
        if (results.error != null) {
            listener.operationDidFailWithError(this, results.error);
        } else {
            listener.operationDidFinish(this, results.result);
        }
    }

    protected abstract OperationResults doOperation();

    public void cancel() {
        // For an operation built as not cancellable, cancel() does nothing and isCancelled() stays
        // false.
        if (mCancellable) {
            mCancelled = true;
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Object getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(Object userInfo) {
        mUserInfo = userInfo;
    }

    public abstract String getIssueID();

    public abstract Issue getIssue();

    public abstract Page getPage();

    public abstract int getPageIndex();

    public abstract Issue.Orientation getOrientation();

    public abstract int getIntraPagePriority();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{ pageIndex=" + getPageIndex() + ", orientation=" + getOrientation() + " }";
    }
}
