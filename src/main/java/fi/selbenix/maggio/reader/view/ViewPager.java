/*
 * Lays variable-width pages side by side, and for each scroll position decides which page
 * fragments exist and where they sit. pageLefts() derives every page's left edge from the
 * adapter's widths and the margin. populate() uses those edges to instantiate or destroy fragments
 * around the visible span and commits them in a single transaction. Touch input is taken in
 * onInterceptTouchEvent unless a child can scroll that way; onTouchEvent then drags the scroll,
 * and on release settleTo picks a stop and animates toward it through the Scroller, stepped each
 * frame by mSettleRunnable. mCurStop holds the stop the pager rests at or is heading for, and
 * finishScroll reports it.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Horizontal pager whose pages each have their own pixel width, laid side by side with a margin
 * between them. Scrolling comes to rest only at the adapter's stop points (scroll offsets), so a
 * page wider than the pager can hold several stops. Pages near the visible ones, up to the
 * offscreen limit on each side, are kept as fragments.
 */
public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        /** Scrolling came to rest at this stop point after a drag or fling. */
        void onScrollingFinished(ViewPager pager, int stopIndex);

        /** The page at the left edge and how many pixels of it are scrolled past. */
        void onPageScrolled(ViewPager pager, int position, int positionOffsetPixels);

        /** The page that the settling scroll goes to. */
        void onPageSelected(ViewPager pager, int position);

        /**
         * The state is one of the SCROLL_STATE values and is reported only when it changes.
         */
        void onPageScrollStateChanged(ViewPager pager, int state);

        void onSizeChanged(ViewPager pager, int width, int height);
    }

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private FragmentStatePagerAdapter mAdapter;
    private OnPageChangeListener mListener;
    /**
     * Maps page position to the fragment the adapter returned for it; being a TreeMap keeps the
     * positions sorted.
     */
    private final TreeMap<Integer, Object> mItems = new TreeMap<Integer, Object>();
    private int mCurStop;
    private int mPageMargin;
    /**
     * By default one extra page is kept on each side of the visible ones.
     */
    private int mOffscreenPageLimit = 1;
    private int mScrollState = SCROLL_STATE_IDLE;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private float mLastMotionX;
    /**
     * The stop at the start of the drag, used on release to decide whether a fling must move on by
     * one stop.
     */
    private int mDragStartStop;

    private final Runnable mSettleRunnable = new Runnable() {
        @Override
        public void run() {
            // Each frame the scroll moves to the Scroller's x, and the runnable reposts itself
            // until the animation is done. An aborted or finished Scroller goes straight to
            // finishScroll.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                if (!mScroller.isFinished()) {
                    postOnAnimation(this);
                    return;
                }
            }
            finishScroll();
        }
    };

    /**
     * Lets setCurrentStopPoint report the finished stop from the message queue instead of inside
     * the call.
     */
    private final Runnable mFinishScrollRunnable = new Runnable() {
        @Override
        public void run() {
            finishScroll();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(FragmentStatePagerAdapter adapter) {
        if (mAdapter != null) {
            // The old adapter's fragments are removed and committed before the new adapter takes
            // over. The new adapter must not be null.
            for (Integer position : new ArrayList<Integer>(mItems.keySet())) {
                mAdapter.destroyItem(this, position, mItems.get(position));
            }
            mAdapter.finishUpdate();
        }
        mAdapter = adapter;
        adapter.setViewPager(this);
        mItems.clear();
        mCurStop = 0;
        scrollTo(0, 0);
        requestLayout();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public int getCurrentStopPoint() {
        return mCurStop;
    }

    /**
     * Moves to the stop at once. onScrollingFinished follows from the message queue, after the
     * caller has done its own bookkeeping.
     */
    public void setCurrentStopPoint(int stopIndex) {
        // Stops any settle still running, so it cannot pull the scroll away from the new stop.
        removeCallbacks(mSettleRunnable);
        mScroller.abortAnimation();
        mCurStop = stopIndex;
        // The index is not clamped, so it must be a valid stop of the adapter. The scrollTo itself
        // triggers onScrollChanged, which repopulates the pages.
        scrollTo(mAdapter.getPageStopPointOffset(stopIndex), 0);
        // Removing the pending runnable first means several quick calls produce a single
        // onScrollingFinished.
        removeCallbacks(mFinishScrollRunnable);
        post(mFinishScrollRunnable);
    }

    public List<View> getExistingViews() {
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            views.add(getChildAt(i));
        }
        return views;
    }

    public int getPageMargin() {
        return mPageMargin;
    }

    public void setPageMargin(int pageMargin) {
        mPageMargin = pageMargin;
        requestLayout();
    }

    public void setOffscreenPageLimit(int limit) {
        mOffscreenPageLimit = limit;
        requestLayout();
    }

    public boolean isDraggingOrScrolling() {
        return mIsBeingDragged || mScrollState == SCROLL_STATE_SETTLING;
    }

    public int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    void scrollStopsChanged() {
        // Keeps the stop within the new range. For example, stop 7 with 5 stops becomes 4, and
        // with 0 stops it becomes max(0, -1) = 0.
        mCurStop = Math.max(0, Math.min(mCurStop, mAdapter.getPageStopCount() - 1));
    }

    private boolean canLayOutPages() {
        // Page work waits until there is an adapter, a measured client width and a window.
        return mAdapter != null && getClientWidth() > 0 && getWindowToken() != null;
    }

    /** The left edge of each page, and one past the last page. */
    private int[] pageLefts() {
        int count = mAdapter.getPageCount();
        int[] lefts = new int[count + 1];
        for (int i = 0; i < count; i++) {
            lefts[i + 1] = lefts[i] + mAdapter.getPageWidth(i) + mPageMargin;
        }
        return lefts;
    }

    /**
     * Instantiates the visible pages and those within the offscreen limit, and gives back the rest.
     */
    private void populate() {
        if (!canLayOutPages()) {
            return;
        }
        int[] lefts = pageLefts();
        int count = lefts.length - 1;
        int left = getScrollX();
        int right = left + getClientWidth();
        int first = -1;
        int last = -1;
        for (int i = 0; i < count; i++) {
            // A page counts as visible when it overlaps the client span, leaving out its trailing
            // margin. At scroll 900 with a width of 1080, the span is 900 to 1980; page 0 (0 to
            // 1000) and page 1 (1020 to 1520) both qualify.
            if (lefts[i] < right && lefts[i + 1] - mPageMargin > left) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        // If no page overlaps, for example with no pages at all, the fragments are left as they
        // are.
        if (first < 0) {
            return;
        }
        first = Math.max(0, first - mOffscreenPageLimit);
        last = Math.min(count - 1, last + mOffscreenPageLimit);

        // Pages outside the widened range are removed and the missing ones added. The adapter
        // batches both kinds of change into one transaction, committed by finishUpdate.
        for (Integer position : new ArrayList<Integer>(mItems.keySet())) {
            if (position < first || position > last) {
                mAdapter.destroyItem(this, position, mItems.remove(position));
            }
        }
        for (int position = first; position <= last; position++) {
            if (!mItems.containsKey(position)) {
                mItems.put(position, mAdapter.instantiateItem(this, position));
            }
        }
        mAdapter.finishUpdate();
    }

    /**
     * Returns the last page whose left edge is at or before x, capped at the last page and floored
     * at 0. With [0, 1020, 1540], x = 1100 gives 1, x = 2000 also gives 1, and x = -5 gives 0.
     */
    private static int pageAt(int x, int[] lefts) {
        int position = 0;
        while (position < lefts.length - 2 && lefts[position + 1] <= x) {
            position++;
        }
        return position;
    }

    /**
     * Returns a view only once the committed fragment has created it and it has been attached to
     * this pager.
     */
    private View viewAt(int position) {
        Object item = mItems.get(position);
        View view = item == null ? null : ((Fragment) item).getView();
        return view != null && view.getParent() == this ? view : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent's specs give, which is 0 when a spec is unspecified.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        // Populating first means fragments committed here already have their views measured in
        // this same pass.
        populate();
        if (!canLayOutPages()) {
            return;
        }
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (Integer position : mItems.keySet()) {
            View view = viewAt(position);
            if (view != null) {
                view.measure(MeasureSpec.makeMeasureSpec(mAdapter.getPageWidth(position), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!canLayOutPages()) {
            return;
        }
        int[] lefts = pageLefts();
        for (Integer position : mItems.keySet()) {
            View view = viewAt(position);
            if (view != null && position < lefts.length - 1) {
                // Pages are placed in content coordinates, and the scroll offset moves them all
                // together.
                int left = getPaddingLeft() + lefts[position];
                view.layout(left, getPaddingTop(), left + view.getMeasuredWidth(), getPaddingTop() + view.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null) {
            mListener.onSizeChanged(this, w, h);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!canLayOutPages()) {
            return;
        }
        // Every scroll change repopulates and reports the page at the left edge. With [0, 1020,
        // 1540], l = 1100 gives page 1 at offset 80, and l = 1010 gives page 0 at offset 1010,
        // which lies in its margin.
        populate();
        if (mListener != null) {
            int[] lefts = pageLefts();
            int position = pageAt(l, lefts);
            mListener.onPageScrolled(this, position, l - lefts[position]);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mSettleRunnable);
        // A settle that is cut short jumps straight to its target stop and goes idle, without
        // onScrollingFinished.
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
            scrollTo(mAdapter.getPageStopPointOffset(mCurStop), 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Whether v, or a child of v under (x, y), can itself scroll horizontally by dx; such a view
     * takes the drag before the pager does.
     */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            // Children are tried from the topmost down, with the point shifted into each child's
            // coordinates, including the group's own scroll.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        // A finger moving right (dx > 0) needs content that can scroll left, hence -dx. checkV is
        // false for the pager itself, so its own scrolling never counts.
        return checkV && v.canScrollHorizontally(-dx);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Up and cancel end any drag and never take the gesture.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            endDrag();
            return false;
        }
        trackVelocity(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            mInitialMotionX = mLastMotionX = ev.getX();
            mInitialMotionY = ev.getY();
            mIsUnableToDrag = false;
            // A touch during a settle takes the gesture at once, and startDrag stops the
            // animation.
            if (mScrollState == SCROLL_STATE_SETTLING) {
                startDrag();
            }
        } else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged && !mIsUnableToDrag) {
            float dx = ev.getX() - mLastMotionX;
            // While no drag has started, dx is the total movement since the down event. If a child
            // can scroll that way, the pager gives up the drag for the rest of the gesture.
            if (dx != 0 && canScroll(this, false, (int) dx, (int) ev.getX(), (int) ev.getY())) {
                mIsUnableToDrag = true;
            } else {
                startDragIfPastSlop(ev);
            }
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true for every other event keeps the whole gesture coming to the pager.
        if (mAdapter == null || !canLayOutPages()) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionX = mLastMotionX = ev.getX();
                mInitialMotionY = ev.getY();
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfPastSlop(ev);
                }
                if (mIsBeingDragged) {
                    float x = ev.getX();
                    int maxScroll = mAdapter.getPageStopPointOffset(mAdapter.getPageStopCount() - 1);
                    int scrollX = (int) (getScrollX() + mLastMotionX - x);
                    mLastMotionX = x;
                    // The scroll follows the finger and is clamped between the first and last stop
                    // offsets. For example, scroll 500 with the finger moving from 300 to 250
                    // gives 550.
                    scrollTo(Math.max(mAdapter.getPageStopPointOffset(0), Math.min(maxScroll, scrollX)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    float distance = ev.getX() - mInitialMotionX;
                    int target = nearestStop(getScrollX());
                    // Only an up can fling: fast enough, or dragged more than a quarter of the
                    // width. With a width of 1080, a 300-pixel drag counts, since 270 is the
                    // threshold.
                    boolean flung = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && (Math.abs(velocity) > mMinFlingVelocity || Math.abs(distance) > getClientWidth() / 4);
                    // If the nearest stop is still the one the drag began at, a fling moves one
                    // stop on. A finger moving left goes to the next stop, and moving right to the
                    // previous one.
                    if (flung && target == mDragStartStop) {
                        target = distance < 0 ? target + 1 : target - 1;
                    }
                    settleTo(Math.max(0, Math.min(mAdapter.getPageStopCount() - 1, target)));
                }
                endDrag();
                break;
        }
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void startDragIfPastSlop(MotionEvent ev) {
        float xDiff = Math.abs(ev.getX() - mInitialMotionX);
        // Horizontal travel must pass the slop and also exceed vertical travel, so mostly vertical
        // gestures stay with other views.
        if (xDiff > mTouchSlop && xDiff > Math.abs(ev.getY() - mInitialMotionY)) {
            // Resetting the last x here keeps the scroll from jumping by the slop distance.
            mLastMotionX = ev.getX();
            startDrag();
        }
    }

    private void startDrag() {
        removeCallbacks(mSettleRunnable);
        mScroller.abortAnimation();
        mIsBeingDragged = true;
        mDragStartStop = mCurStop;
        if (getParent() != null) {
            // Once dragging, the parent is asked not to take the rest of the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    private void endDrag() {
        // This leaves the scroll state alone; only settleTo or finishScroll move it on from
        // dragging.
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private int nearestStop(int scrollX) {
        int nearest = 0;
        for (int i = 1; i < mAdapter.getPageStopCount(); i++) {
            // Scans every stop, and ties keep the lower index. With offsets 0 and 1000, a scroll
            // of 500 gives stop 0.
            if (Math.abs(mAdapter.getPageStopPointOffset(i) - scrollX) < Math.abs(mAdapter.getPageStopPointOffset(nearest) - scrollX)) {
                nearest = i;
            }
        }
        return nearest;
    }

    private void settleTo(int stopIndex) {
        // The stop is recorded before the animation, so mCurStop already names the target during
        // the settle.
        mCurStop = stopIndex;
        int offset = mAdapter.getPageStopPointOffset(stopIndex);
        if (mListener != null) {
            mListener.onPageSelected(this, pageAt(offset, pageLefts()));
        }
        int dx = offset - getScrollX();
        // When the scroll is already at the target, the stop is reported at once with no
        // animation.
        if (dx == 0) {
            finishScroll();
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        // Duration is 100 + |dx| * 400 / width, capped at 600 ms. dx 540 at width 1080 gives 300
        // ms, and dx 2000 gives 840, capped to 600; max(1, width) avoids dividing by zero.
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, 100 + Math.abs(dx) * 400 / Math.max(1, getClientWidth())));
        postOnAnimation(mSettleRunnable);
    }

    private void finishScroll() {
        setScrollState(SCROLL_STATE_IDLE);
        if (mListener != null) {
            mListener.onScrollingFinished(this, mCurStop);
        }
    }

    private void setScrollState(int state) {
        // Repeated states are not reported, so finishScroll while already idle still reports the
        // stop but sends no state change.
        if (mScrollState != state) {
            mScrollState = state;
            if (mListener != null) {
                mListener.onPageScrollStateChanged(this, state);
            }
        }
    }
}
