/*
 * Pan-and-zoom container: it applies one shared scale and translation to a designated child and to
 * registered auxiliary children, using view properties pivoted at the top-left, so a content
 * rectangle inside the child can be pinched, dragged, flung and double-tapped. A touch listener
 * feeds a ScaleGestureDetector and a GestureDetector and moves mCurrentTranslateX/Y while
 * dragging. ScaleListener scales around the gesture focus, and Zoom and Fling are frame-posted
 * runnables that animate the same fields; only the instance stored in mZoom or mFling keeps
 * running. Every change ends in updateContentTransform, which clamps the translation with
 * constrainTranslation before writing it to the views. Zoom state changes go to protected hooks
 * and then to an optional, weakly held ZoomViewListener. The zoomed view must be set before the
 * first measure pass, because the transform is written to it unconditionally.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.OverScroller;

import fi.selbenix.richiekit.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses override the protected hooks for pan, zoom began, will end, ended, zoomed and double
 * tap; each notify helper calls the hook before the listener.
 */
public abstract class ZoomView extends ViewGroup
{
    /**
     * Held weakly, so the caller must keep its own reference to the listener, or the callbacks
     * silently stop once it is collected.
     */
    private WeakReference<ZoomViewListener> mZoomViewListener;

    /**
     * Threshold below which the content won't be scaled any further
     */
    private static final float SUPER_MIN_MULTIPLIER = .75f;

    /**
     * Threshold after which the image won't be scaled any further
     */
    private static final float SUPER_MAX_MULTIPLIER = 1.25f;

    /**
     * Content rectangle inside the zoomed view, in that view's unscaled coordinates; every
     * translation clamp and content-point conversion is relative to it.
     */
    private int mContentOriginX, mContentOriginY;
    private int mContentWidth, mContentHeight;
    /**
     * Extra children that get the same scale and translation as the content, adjusted by their own
     * original position and scale.
     */
    private ArrayList<AuxiliaryView> mAuxiliaryViews;
    private View mZoomedView;

    /**
     * Raised by setContentRect and setZoomedView, and cleared on every measure pass.
     */
    private boolean mNeedsZoomedViewLayout;

    /**
     * True while in zoomed mode. It is set when a pinch begins, by setZoom with a scale other than
     * 1 and by a zoom-in double tap. It is cleared by resetZoom, or when a Zoom animation finishes
     * at a scale of 1 or less.
     */
    private boolean mZoomed;
    /**
     * Pairs the began and ended notifications: ended is sent only after began went out, and drag
     * pans are reported only while this is set.
     */
    private boolean mHasNotifiedZoomingBegan;
    private float mCurrentScale = 1.0f;
    /**
     * Raw translation. Drags and pinches may push it outside the allowed range; the clamped value
     * is what gets drawn.
     */
    private float mCurrentTranslateX;
    private float mCurrentTranslateY;
    /**
     * Set by panContentPointToCenter and consumed in onLayout; the pending values are a content
     * point, not a translation.
     */
    private boolean mHasPendingTranslate;
    private float mPendingTranslateX;
    private float mPendingTranslateY;

    /**
     * Gates touch handling: drags start only from NONE, DRAG or FLING, double taps are honored
     * only in NONE, and a Zoom animation stops early once the state leaves ANIMATE_ZOOM.
     */
    private State mState;

    /** Generation of zoom, will be incremented each time resetZoom() is called */
    private int mZoomGeneration = 0;

    // fields used for managing zooming and panning
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private Context mContext;

    // min and max scale that the user is allowed to set by user interactions
    private float mMinScale;
    private float mMaxScale;

    // min and max scale that the user is allowed to overshoot the borders temporarily
    private float mSuperMinScale;
    private float mSuperMaxScale;

    /**
     * At most one fling and one zoom animation are live at a time; each posted runnable compares
     * itself with these fields and stops once it has been replaced or cleared.
     */
    private Fling mFling;
    private Zoom mZoom;

    /**
     * Size from the last measure pass; the previous-size fields are filled on a configuration
     * change or from a restored state.
     */
    private int mViewWidth, mViewHeight;
    private int mPrevViewWidth, mPrevViewHeight;

    /**
     * NONE is idle, DRAG a one-finger pan, ZOOM a pinch in progress, and ANIMATE_ZOOM a running or
     * pending Zoom animation.
     */
    public static enum State { NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM };

    public ZoomView(Context context)
    {
        super(context);
        sharedConstructing(context);
    }

    public void debugPrintStuff()
    {
        Log.debug(this + " zoomedView " + mZoomedView + ", current scale " + mCurrentScale + ", current translate (" + mCurrentTranslateX + ", " + mCurrentTranslateY + ")");
    }

    /**
     * Maps a point in this view's coordinates back to the zoomed view's unscaled coordinates by
     * inverting the drawn transform, using the clamped translation just as updateContentTransform
     * does. Example: scale 2 and clamped translation -100 map x 500 to (500 + 100) / 2 = 300. When
     * not zoomed, the point comes back unchanged. It throws while a centring request is still
     * waiting for layout, because the stored translation is then about to be replaced.
     */
    public PointF getContentPoint(float x, float y)
    {
        if (mZoomed) {
            if (mHasPendingTranslate) {
                throw new IllegalStateException("Pending translation not handled");
            } else {
                float transX = constrainTranslation(mCurrentScale, mCurrentTranslateX, mContentOriginX, mContentWidth, mViewWidth);
                float transY = constrainTranslation(mCurrentScale, mCurrentTranslateY, mContentOriginY, mContentHeight, mViewHeight);
                x = (x + -transX) / mCurrentScale;
                y = (y + -transY) / mCurrentScale;
            }
        }
        return new PointF(x, y);
    }

    /**
     * Stores a content point to be centred at the current scale and requests layout; onLayout
     * turns the point into a translation. It is ignored when not zoomed. Layout runs later on the
     * UI thread, so fields written after requestLayout still reach onLayout.
     */
    public void panContentPointToCenter(float x, float y)
    {
        if (mZoomed) {
            mHasPendingTranslate = true;
            requestLayout();
            mPendingTranslateX = x;
            mPendingTranslateY = y;
        }
    }

    /**
     * Takes effect on the next transform update; until then the old rectangle is still used for
     * clamping.
     */
    public void setContentRect(Rect contentRect)
    {
        mContentOriginX = contentRect.left;
        mContentOriginY = contentRect.top;
        mContentWidth = contentRect.width();
        mContentHeight = contentRect.height();
        mNeedsZoomedViewLayout = true;
    }

    /**
     * The view must already be a child; otherwise this throws and the previous zoomed view stays.
     */
    public void setZoomedView(View zoomedView)
    {
        if (indexOfChild(zoomedView) == -1) {
            throw new UnsupportedOperationException("ZoomedView must be a child view of ZoomView");
        }
        mZoomedView = zoomedView;
        mNeedsZoomedViewLayout = true;
    }

    public int getContentOriginX()
    {
        return mContentOriginX;
    }

    public int getContentOriginY()
    {
        return mContentOriginY;
    }

    public int getContentWidth()
    {
        return mContentWidth;
    }

    public int getContentHeight()
    {
        return mContentHeight;
    }

    public float getCurrentScale()
    {
        return mCurrentScale;
    }

    public float getCurrentTranslateX()
    {
        return mCurrentTranslateX;
    }

    public float getCurrentTranslateY()
    {
        return mCurrentTranslateY;
    }

    /**
     * Returns null both when no listener is set and when the weakly held one has been collected.
     */
    private ZoomViewListener getZoomViewListener()
    {
        if (mZoomViewListener == null) {
            return null;
        } else {
            return mZoomViewListener.get();
        }
    }

    public void setZoomViewListener(ZoomViewListener listener)
    {
        if (listener != null) {
            mZoomViewListener = new WeakReference<ZoomViewListener>(listener);
        } else {
            mZoomViewListener = null;
        }
    }

    /**
     * super.setClickable is used so the override below doesn't install a listener of its own; the
     * touch listener is set once at the end.
     */
    private void sharedConstructing(Context context) {
        super.setClickable(true);
        mContext = context;
        mAuxiliaryViews = new ArrayList<AuxiliaryView>();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Quick scale (double tap, then drag) is turned off where the API has it, so double taps
        // reach the GestureDetector and onDoubleTap instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mScaleDetector.setQuickScaleEnabled(false);
        }
        mGestureDetector = new GestureDetector(context, new GestureListener());

        // Set default min and max values
        mMinScale = 1.0f;
        // With these defaults a pinch may temporarily reach 0.75 to 3.75 before scaleWithFocus
        // stops following it; onScaleEnd then snaps the scale back into 1 to 3.
        mMaxScale = 3.0f;
        mSuperMinScale = SUPER_MIN_MULTIPLIER * mMinScale;
        mSuperMaxScale = SUPER_MAX_MULTIPLIER * mMaxScale;

        setState(State.NONE);
        setOnTouchListener(new ZoomViewOnTouchListener());
    }

    /**
     * The view also becomes a child. Its original scale starts at 0, and it is drawn at that scale
     * times the zoom, so it stays invisible until an original scale is set.
     */
    public void addAuxiliaryView(AuxiliaryView auxView)
    {
        mAuxiliaryViews.add(auxView);
        addView(auxView.getView());
    }

    /**
     * Lookup is by view identity; a view that was never registered is logged and left in place as
     * a child.
     */
    public void removeAuxiliaryView(View remove)
    {
        AuxiliaryView auxView = getAuxiliaryView(remove);
        if (auxView == null) {
            Log.warn("Auxiliary view not found.");
            return;
        }
        removeView(remove);
        mAuxiliaryViews.remove(auxView);
    }

    /**
     * Detaches every registered view before the list is cleared, so none of them stays attached.
     */
    public void removeAllAuxiliaryViews()
    {
        for (AuxiliaryView av: mAuxiliaryViews) {
            removeView(av.getView());
        }
        mAuxiliaryViews.clear();
    }

    /**
     * Each call with true installs a fresh touch listener, which also drops the last touch point.
     * False removes touch handling, so drags, pinches and gesture callbacks stop.
     */
    @Override
    public void setClickable(boolean clickable)
    {
        super.setClickable(clickable);
        if (isClickable()) {
            setOnTouchListener(new ZoomViewOnTouchListener());
        } else {
            setOnTouchListener(null);
        }
    }

    public boolean isZoomed()
    {
        return mZoomed;
    }

    /**
     * Runs on configuration changes, so the size from before the change is kept in the
     * previous-size fields.
     */
    private void savePreviousImageValues()
    {
        mPrevViewHeight = mViewHeight;
        mPrevViewWidth = mViewWidth;
    }

    /**
     * Saves the scale, raw translation and measured size in a Bundle that wraps the superclass
     * state under its own key.
     */
    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putFloat("saveScale", mCurrentScale);
        bundle.putFloat("translateX", mCurrentTranslateX);
        bundle.putFloat("translateY", mCurrentTranslateY);
        bundle.putInt("viewWidth", mViewWidth);
        bundle.putInt("viewHeight", mViewHeight);
        return bundle;
    }

    /**
     * Restores the scale and translation, and stores the saved size as the previous size. mZoomed
     * is not part of the saved state; until something sets it, updateContentTransform draws the
     * identity transform.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            mCurrentScale = bundle.getFloat("saveScale");
            mCurrentTranslateX = bundle.getFloat("translateX");
            mCurrentTranslateY = bundle.getFloat("translateY");
            mPrevViewHeight = bundle.getInt("viewHeight");
            mPrevViewWidth = bundle.getInt("viewWidth");

            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        savePreviousImageValues();
    }

    public float getMaxZoom()
    {
        return mMaxScale;
    }

    /**
     * Also moves the overshoot bound to 1.25 times the new limit. Scales already applied are not
     * re-clamped until the next pinch ends.
     */
    public void setMaxZoom(float max)
    {
        mMaxScale = max;
        mSuperMaxScale = SUPER_MAX_MULTIPLIER * mMaxScale;
    }

    public float getMinZoom()
    {
        return mMinScale;
    }

    /**
     * Also moves the overshoot bound to 0.75 times the new limit.
     */
    public void setMinZoom(float min)
    {
        mMinScale = min;
        mSuperMinScale = SUPER_MIN_MULTIPLIER * mMinScale;
    }

    public float getCurrentZoom()
    {
        return mCurrentScale;
    }

    /**
     * Width of the content rectangle after scaling; for example, 800 at scale 2.5 gives 2000.
     */
    public float getCurrentContentWidth()
    {
        return mContentWidth * mCurrentScale;
    }

    public float getCurrentContentHeight()
    {
        return mContentHeight * mCurrentScale;
    }

    /**
     * Without a listener, zooming is always allowed. The touch listener consults this on every
     * event, and onDoubleTap on every double tap.
     */
    public boolean canBeZoomed()
    {
        ZoomViewListener zoomViewListener = getZoomViewListener();
        if (zoomViewListener != null)  {
            return zoomViewListener.canBeginZooming(this);
        } else {
            return true;
        }
    }

    /**
     * Resets zoom to normal unity zoom
     */
    public void resetZoom()
    {
        // Raising the generation makes a pinch already in progress ignore its remaining scale
        // callbacks.
        mZoomGeneration++;
        // Read before the fields are cleared, so that ended is sent only if zoomed mode was active
        // and its beginning had been announced.
        boolean wasZoomed = isZoomed();
        if (mScaleDetector.isInProgress()) {
            Log.debug("resetZoom invoked while ScaleDetector already in progress, scale will be ignored");
        }
        mCurrentScale = 1f;
        mCurrentTranslateX = 0f;
        mCurrentTranslateY = 0f;
        mZoomed = false;
        mState = State.NONE;
        mHasPendingTranslate = false;

        // Both runnables must be cancelled, because their posted frames would otherwise keep
        // writing scale and translation after the reset.
        if (mZoom != null) {
            mZoom.cancel();
            mZoom = null;
        }
        if (mFling != null) {
            mFling.cancel();
            mFling = null;
        }

        // mZoomed is false at this point, so this writes the identity transform to the content and
        // the original placement to the auxiliary views.
        updateContentTransform();
        if (wasZoomed && mHasNotifiedZoomingBegan) {
            notifyZoomingEnded();
        }
    }

    /**
     * Goes through the range checks of the three-argument form, so the scale must lie between the
     * min and max zoom.
     */
    public void setZoom(float scale)
    {
        // The focus is the centre of the unscaled content.
        setZoom(scale, mContentWidth / 2f, mContentHeight / 2f);
    }

    /**
     * Jumps to the scale without animating. It resets first, so the focus is in unscaled
     * coordinates with zero translation, and the content under the focus stays where it was drawn.
     * Both checks throw on out-of-range values. The focus range runs from 0 to the content size
     * and is not offset by the content origin.
     */
    public void setZoom(float scale, float focusX, float focusY)
    {
        if (scale < mMinScale || scale > mMaxScale) {
            throw new UnsupportedOperationException("Scale must be greater than mMinScale and less than mMaxScale");
        }
        if (focusX < 0 || focusX > mContentWidth || focusY < 0 || focusY > mContentHeight) {
            throw new UnsupportedOperationException("focusX and focusY must range in value between 0 and mContent(Width|Height)");
        }

        // After the reset mZoomed is false, so oldZoomed below is always false and every scale
        // other than 1 announces that zooming began.
        resetZoom();

        boolean oldZoomed = mZoomed;
        if (scale != 1.0) {
            mZoomed = true;
        }
        if (scale != 1.0 && !oldZoomed) {
            notifyZoomingBegan();
        }
        // The current scale is 1 here, so the factor equals the target. With scale 2 and focus
        // 100, the translation becomes (0 - 100) * 2 + 100 = -100. For a scale of exactly 1,
        // scaleWithFocus logs and returns, because mZoomed stayed false.
        scaleWithFocus(scale / mCurrentScale, focusX, focusY);
        // Sets the scale directly as well, which covers the case where scaleWithFocus returned
        // early.
        mCurrentScale = scale;

        updateContentTransform();
    }

    /**
     * Takes both spec sizes as its own size, whatever the mode, and does not measure the children;
     * the new size is then used to re-clamp and re-apply the transform.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mViewWidth, mViewHeight);

        mNeedsZoomedViewLayout = false;

        updateContentTransform();
    }

    /**
     * Positions no children. It only applies a pending centring request and lets a running zoom
     * animation adapt to a new size.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (mHasPendingTranslate) {
            mHasPendingTranslate = false;

            // Puts the pending content point at the view centre. With view 1000, point 300 and
            // scale 2 the translation is 500 - 600 = -100, and 300 * 2 - 100 = 500.
            mCurrentTranslateX = mViewWidth / 2f - mPendingTranslateX * mCurrentScale;
            mCurrentTranslateY = mViewHeight / 2f - mPendingTranslateY * mCurrentScale;
            // During an animation the Zoom runnable owns the translation and clamps it at its end,
            // so it is not clamped here.
            if (mState != State.ANIMATE_ZOOM) {
                fixTranslation();
            }

            updateContentTransform();
        }

        // Restarts the animation's timing from the current values and re-clamps its end for the
        // new size.
        if (mZoom != null) {
            mZoom.updateTranslation();
        }
    }

    private void setState(State state)
    {
        mState = state;
    }

    /**
     * Tells a scrolling parent whether a horizontal swipe should pan this content instead. It is
     * always false when not zoomed and always true while a zoom animation is pending or running.
     */
    @Override
    public boolean canScrollHorizontally(int direction)
    {
        if (mZoomedView == null || !mZoomed) {
            return false;
        }

        if (mZoom != null) {
            return true;
        }

        // Screen x of the content rectangle's left edge, taken from the translation actually
        // applied to the view.
        final float leftX = mZoomedView.getTranslationX() + mContentOriginX * mCurrentScale;
        boolean contentIsSmallerThanView = getCurrentContentWidth() < mViewWidth;

        // The 1 pixel margins absorb rounding. Example: content 500 wide at scale 2 is 1000 wide.
        // With a 600-wide view and leftX -400, 400 + 600 + 1 = 1001 >= 1000, so scrolling further
        // right is refused.
        return !contentIsSmallerThanView &&
            (!(direction < 0 && leftX >= -1) &&
                !(direction > 0 && (Math.abs(leftX) + mViewWidth + 1) >= getCurrentContentWidth()));
    }

    @Override
    public String toString()
    {
        return "ZoomView{" +
                "mContentOriginX=" + mContentOriginX +
                ", mContentOriginY=" + mContentOriginY +
                ", mContentWidth=" + mContentWidth +
                ", mContentHeight=" + mContentHeight +
                ", mZoomedView=" + mZoomedView +
                ", mNeedsZoomedViewLayout=" + mNeedsZoomedViewLayout +
                ", mZoomed=" + mZoomed +
                ", mHasNotifiedZoomingBegan=" + mHasNotifiedZoomingBegan +
                ", mCurrentScale=" + mCurrentScale +
                ", mCurrentTranslateX=" + mCurrentTranslateX +
                ", mCurrentTranslateY=" + mCurrentTranslateY +
                ", mHasPendingTranslate=" + mHasPendingTranslate +
                ", mPendingTranslateX=" + mPendingTranslateX +
                ", mPendingTranslateY=" + mPendingTranslateY +
                ", mState=" + mState +
                ", mMinScale=" + mMinScale +
                ", mMaxScale=" + mMaxScale +
                ", mSuperMinScale=" + mSuperMinScale +
                ", mSuperMaxScale=" + mSuperMaxScale +
                ", mFling=" + mFling +
                ", mZoom=" + mZoom +
                ", mViewWidth=" + mViewWidth +
                ", mViewHeight=" + mViewHeight +
                ", mPrevViewWidth=" + mPrevViewWidth +
                ", mPrevViewHeight=" + mPrevViewHeight +
                '}';
    }

    /**
     * While zoomed, every touch is taken from the children so that it pans the content.
     * Multi-touch is always taken, so a pinch reaches the scale detector. Single touches while
     * unzoomed go to the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return event.getPointerCount() > 1 || mZoomed;
    }

    /**
     * canBeginZooming is consulted on every touch event and on double taps; the other callbacks
     * follow the matching protected hooks below.
     */
    public interface ZoomViewListener
    {
        void onZoomed(ZoomView zoomView, double scale);
        void onPan(ZoomView zoomView);
        void onZoomingBegan(ZoomView zoomView);
        void onZoomingWillEnd(ZoomView zoomView);
        void onZoomingEnded(ZoomView zoomView);
        boolean canBeginZooming(ZoomView zoomView);
    }

    /**
     * Receives the clamped translation on each pinch step, each fling step and each pan reported
     * to the listener.
     */
    protected void onPan(float translateX, float translateY)
    {
    }

    /**
     * Called when a one-finger drag lifts or a fling stops.
     */
    protected void onPanEnded()
    {
    }

    /**
     * Called only while zoomed: when a pinch ends within range without animating, or when a zoom
     * animation finishes.
     */
    protected void onZoomed()
    {
    }

    protected void onZoomingBegan()
    {
    }

    /**
     * Called before a pinch end or a double tap animates back to the minimum zoom, and only while
     * zoomed.
     */
    protected void onZoomingWillEnd()
    {
    }

    /**
     * Called from resetZoom, or after a zoom animation ends at a scale of 1 or less, but only if
     * began was announced.
     */
    protected void onZoomingEnded()
    {
    }

    /**
     * Bookkeeping for an auxiliary child: its original position and scale, which the transform
     * code and the event conversion combine with the zoom.
     */
    class AuxiliaryView {
        private View mView;

        /**
         * Starts at 0, which draws the view at scale 0 until it is set.
         */
        private float mOriginalScale;
        private int mOriginalX, mOriginalY;

        public AuxiliaryView(View view)
        {
            mView = view;
        }

        public View getView()
        {
            return mView;
        }

        public float getOriginalScale()
        {
            return mOriginalScale;
        }

        public void setOriginalScale(float originalScale)
        {
            mOriginalScale = originalScale;
        }

        public int getOriginalX()
        {
            return mOriginalX;
        }

        public int getOriginalY()
        {
            return mOriginalY;
        }

        public void setOriginalPosition(int x, int y)
        {
            mOriginalX = x;
            mOriginalY = y;
        }
    }

    /**
     * Listener for detecting pinch-to-zoom gesture. Handles calculating focus point and resizing the
     * view while zooming.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /**
         * Focus of the previous scale event; it turns finger movement during a pinch into panning.
         */
        float mPrevFocusX, mPrevFocusY;
        // Zoom generation at gesture start; scaling stops if the view has been reset since
        int mScaleGeneration;
        // Set in onScaleBegin if the gesture started from the unzoomed state, cleared in onScaleEnd
        boolean mStartedZooming;

        private ScaleListener()
        {
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            setState(State.ZOOM);
            // Remembers whether this pinch left the unzoomed state, so onScaleEnd can announce
            // that zooming began once the pinch settles above the minimum.
            mStartedZooming = !mZoomed;
            // Zoomed mode is entered at once so the scale steps apply; onScaleEnd or the final
            // animation decides whether it stays.
            mZoomed = true;
            mPrevFocusX = detector.getFocusX();
            mPrevFocusY = detector.getFocusY();
            mScaleGeneration = mZoomGeneration;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            if (!mZoomed) {
                Log.error("onScale even tough mZoomed == false");
                return false;
            }
            if (mScaleGeneration < mZoomGeneration) {
                Log.debug("onScale while ZoomView generation increased, not scaling further");
                return false;
            }
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            float focusXDelta = focusX - mPrevFocusX;
            float focusYDelta = focusY - mPrevFocusY;

            float scaleFactor = detector.getScaleFactor();

            // Scales about the current focus, then adds the focus movement since the last event as
            // a pan. Example: factor 1.1 at focus 200 with translation 0 gives -20, and a focus
            // shift of +5 makes it -15.
            scaleWithFocus(scaleFactor, focusX, focusY);

            mCurrentTranslateX += focusXDelta;
            mCurrentTranslateY += focusYDelta;
            mPrevFocusX = focusX;
            mPrevFocusY = focusY;

            // Only reports the clamped translation to the hook; the touch listener redraws the
            // views after the detector returns.
            onPanWithConstrainedTranslation();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            // A reset during the pinch has already returned to unity, so none of the snapping
            // below may run.
            if (mScaleGeneration < mZoomGeneration) {
                Log.warn("onScaleEnd while ZoomView reset, not scaling further");
                return;
            }
            if (!mZoomed) {
                Log.error("onScaleEnd even though mZoomed == false");
                return;
            }
            super.onScaleEnd(detector);
            setState(State.NONE);

            float targetZoom = mCurrentScale;

            float scale = mCurrentScale;
            boolean animate = false;

            // Snaps the released scale into range. With limits 1 and 3, a release at 3.4 animates
            // to 3 and one at 0.8 animates to 1. Anything within 0.05 of 1, such as 1.03, animates
            // to exactly 1.
            if (mCurrentScale > mMaxScale) {
                targetZoom = mMaxScale;
                scale =  mMaxScale;
                animate = true;
            } else if (mCurrentScale < mMinScale) {
                targetZoom = mMinScale;
                scale = mMinScale;
                animate = true;
            }

            if (Math.abs(scale - 1.0f) < 0.05f) {
                targetZoom = 1.0f;
                scale = 1.0f;
                animate = true;
            }

            // At or below the minimum the pinch goes back to normal: no began notification is
            // sent, and will-end may be sent instead.
            boolean transitionToNormal = scale <= getMinZoom();
            final float[] resultPoint = new float[2];
            boolean startingZoom = false;
            View rootView = null;

            // For a pinch that started unzoomed, the last focus is resolved to the deepest child
            // under it and converted into the topmost ancestor's coordinates. It can then be
            // mapped back into this view after the delay, following any move of this view within
            // the hierarchy.
            if (mStartedZooming && !transitionToNormal) {
                mStartedZooming = false;
                float focusX = mPrevFocusX;
                float focusY = mPrevFocusY;
                View view = findDeepestChild(ZoomView.this, focusX, focusY);
                convertFromParentViewToChild(ZoomView.this, view, focusX, focusY, resultPoint, false);
                float targetX = resultPoint[0];
                float targetY = resultPoint[1];
                rootView = convertPointFromChildView(view, targetX, targetY, resultPoint);
                notifyZoomingBegan();
                startingZoom = true;
            }

            // The replacement Zoom is stored in mZoom, so the cancelled one also fails its
            // identity check.
            if (animate) {
                if (mZoom != null) {
                    mZoom.cancel();
                }
                if (!mZoomed) {
                    Log.error("Starting zoom while not zoomed.");
                    return;
                }
                if (transitionToNormal && mHasNotifiedZoomingBegan) {
                    notifyZoomingWillEnd();
                }
                // A placeholder that is never posted holds mZoom during the delay. Its constructor
                // already sets ANIMATE_ZOOM, and while mZoom is non-null the touch listener skips
                // the scale detector and flings are refused.
                if (startingZoom && rootView != null) {
                    final Zoom placeholderZoom = new Zoom(1, 0, 0);
                    mZoom = placeholderZoom;
                    // We start zooming while zoomed out, scale the content to the desired scale
                    // to create smooth transitions. This is done by animating it to 1 first and
                    // then to it's desired scale
                    final View finalRootView = rootView;
                    final float finalTargetZoom = targetZoom;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A reset or a newer zoom may have replaced the placeholder during the
                            // delay; this run then does nothing.
                            if (mZoom != placeholderZoom) {
                                return;
                            }
                            float focusX = mViewWidth / 2;
                            float focusY = mViewHeight / 2;
                            // Falls back to the view centre when this view can no longer be
                            // reached below the captured root.
                            if (convertFromParentViewToChild(finalRootView, ZoomView.this,
                                    resultPoint[0], resultPoint[1], resultPoint, false)) {
                                focusX = resultPoint[0];
                                focusY = resultPoint[1];
                            }

                            mZoom = new Zoom(finalTargetZoom, focusX, focusY);
                            compatPostOnAnimation(mZoom);
                        }
                    }, 16);
                } else {
                    // Animates about the view centre, so the content there stays in the middle,
                    // subject to the clamp.
                    mZoom = new Zoom(targetZoom, mViewWidth / 2, mViewHeight / 2);
                    compatPostOnAnimation(mZoom);
                }
            } else {
                // Within the limits and away from 1 the pinch result is kept as it is; only the
                // drawn transform is clamped.
                updateContentTransform();
                notifyZoomed();
            }
        }
    }

    /**
     * One touch listener drives both detectors and one-finger dragging. It returns true for every
     * event, so this view consumes all touches it receives.
     */
    class ZoomViewOnTouchListener implements OnTouchListener
    {
        /**
         * Last pointer position, so moves are applied as deltas.
         */
        private PointF last = new PointF();

        private ZoomViewOnTouchListener()
        {
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev)
        {
            // Scale and translate the image content
            boolean processingScaleEvent = (canBeZoomed() && mZoom == null) || ev.getAction() == MotionEvent.ACTION_CANCEL;

            // The scale detector is skipped while a zoom animation or its placeholder is pending,
            // or while zooming is not allowed. Cancel events always reach it so it can end a pinch
            // in progress.
            if (processingScaleEvent) {
                mScaleDetector.onTouchEvent(ev);
            }
            // The gesture detector sees every event, so taps, long presses and flings are detected
            // even when zooming is refused; onDoubleTap rechecks canBeZoomed itself.
            mGestureDetector.onTouchEvent(ev);

            PointF currentPoint = new PointF(ev.getX(), ev.getY());
            // During a pinch or a zoom animation the state is ZOOM or ANIMATE_ZOOM, so moves are
            // not applied here.
            if (canBeZoomed() &&
                (mState == State.NONE || mState == State.DRAG || mState == State.FLING)) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    last.set(currentPoint);
                    // A new touch stops a fling; Fling.cancel resets the state to NONE before it
                    // becomes DRAG.
                    if (mFling != null) {
                        mFling.cancel();
                    }
                    setState(State.DRAG);
                    break;

                    case MotionEvent.ACTION_MOVE:
                    if (mState == State.DRAG) {
                        float deltaX = currentPoint.x - last.x;
                        float deltaY = currentPoint.y - last.y;
                        last.set(currentPoint.x, currentPoint.y);
                        // The translation stays unclamped while dragging. updateContentTransform
                        // below clamps what is drawn, and fixTranslation clamps the stored value
                        // on release.
                        mCurrentTranslateX += deltaX;
                        mCurrentTranslateY += deltaY;

                        // Listeners hear about pans only after zooming began was announced.
                        if (mHasNotifiedZoomingBegan) {
                            notifyListenerOnPan();
                        }
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    if (mState == State.DRAG) {
                        onPanEnded();
                    }
                    // Clamping on release makes the next drag start from the drawn position, not
                    // from an overshoot that would first have to be undone without visible effect.
                    fixTranslation();
                    setState(State.NONE);
                    break;

                    // Lifting a second finger ends the drag, so the remaining finger does not pan
                    // until it goes down again.
                    case MotionEvent.ACTION_POINTER_UP:
                    setState(State.NONE);
                    break;
                }
            }

            // Applied after every event, including ones ignored above, so each pinch step and each
            // drag step is drawn.
            updateContentTransform();
            return true;
        }
    }

    /**
     * Animates the scale and translation of the content towards a target zoom.
     */
    class Zoom implements Runnable
    {
        /**
         * Duration in milliseconds; interpolate divides the elapsed wall-clock time by it.
         */
        private static final float ZOOM_TIME = 300;

        private long startTime;
        private float startZoom;
        private float targetZoom;
        private PointF startTranslate;
        private PointF endTranslate;
        private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        private boolean cancelled;

        /**
         * Captures the start values and computes an end translation that puts the content point
         * under the focus at the view centre at the target scale, clamped to the content bounds.
         * Example: scale 1, translation 0, origin 0, focus 300 and target 3 in a 1000-wide view
         * give -300 * 3 + 500 = -400, and 300 * 3 - 400 = 500.
         */
        Zoom(float targetZoom, float focusX, float focusY)
        {
            // Setting ANIMATE_ZOOM here, at construction, is what lets an unposted placeholder
            // block dragging.
            setState(State.ANIMATE_ZOOM);
            startTime = System.currentTimeMillis();
            startZoom = mCurrentScale;
            this.targetZoom = targetZoom;

            // Calculate target translate
            float targetX = (focusX - mZoomedView.getTranslationX()) / mCurrentScale - mContentOriginX;
            float targetY = (focusY - mZoomedView.getTranslationY()) / mCurrentScale - mContentOriginY;

            // A focus outside the content rectangle is moved to its nearest edge.
            targetX = Math.max(0, Math.min(targetX, mContentWidth));
            targetY = Math.max(0, Math.min(targetY, mContentHeight));

            float deltaX = -(targetX + mContentOriginX) * targetZoom + mViewWidth / 2f;
            float deltaY = -(targetY + mContentOriginY) * targetZoom + mViewHeight / 2f;
            //constrain target translate to content bounds
            deltaX = constrainTranslation(this.targetZoom, deltaX, mContentOriginX, mContentWidth, mViewWidth);
            deltaY = constrainTranslation(this.targetZoom, deltaY, mContentOriginY, mContentHeight, mViewHeight);

            // Starts from the translation drawn on the view, which is the clamped one, so the
            // first frame does not jump.
            startTranslate = new PointF(mZoomedView.getTranslationX(), mZoomedView.getTranslationY());
            endTranslate = new PointF(deltaX, deltaY);
        }

        /**
         * Only flags the runnable; a frame already posted still runs and returns at once.
         */
        public void cancel()
        {
            cancelled = true;
        }

        /**
         * Resets the clock, so after a layout the animation runs its full duration again from
         * where the content is now.
         */
        public void updateTranslation()
        {
            startTime = System.currentTimeMillis();
            startZoom = mCurrentScale;
            startTranslate.x = mCurrentTranslateX;
            startTranslate.y = mCurrentTranslateY;

            endTranslate.x = constrainTranslation(targetZoom, endTranslate.x, mContentOriginX, mContentWidth, mViewWidth);
            endTranslate.y = constrainTranslation(targetZoom, endTranslate.y, mContentOriginY, mContentHeight, mViewHeight);
        }

        @Override
        public void run()
        {
            if (cancelled) {
                return;
            }

            // t follows the accelerate-decelerate curve of the elapsed fraction: 150 of 300 ms
            // gives 0.5, and 75 ms gives about 0.15.
            float t = interpolate();
            t = Math.min(t, 1); // Clamp

            // A replaced instance must not write; only the animation stored in mZoom may change
            // the scale and translation.
            Zoom instance = ZoomView.this.mZoom;
            if (instance != this) {
                Log.error("Invalid instance running.");
                return;
            }

            if (!ZoomView.this.mZoomed) {
                Log.error("Changing mCurrentScale while not zoomed.");
                return;
            }

            // Scale and translation are interpolated linearly by the same t. They are drawn
            // unclamped, so the intermediate scales do not bend the path to the already clamped
            // end.
            float e = startZoom + t * (targetZoom - startZoom);
            ZoomView.this.mCurrentScale = e;
            ZoomView.this.mCurrentTranslateX = startTranslate.x + (t * (endTranslate.x - startTranslate.x));
            ZoomView.this.mCurrentTranslateY = startTranslate.y + (t * (endTranslate.y - startTranslate.y));
            updateContentTransform(false);

            // The animation also ends early once something moves the state away from ANIMATE_ZOOM;
            // it then jumps straight to the end values.
            if (t < 1f && ZoomView.this.mState == State.ANIMATE_ZOOM) {
                compatPostOnAnimation(this);
            } else {
                // Zooming finished
                setState(State.NONE);
                mZoom = null;
                ZoomView.this.mCurrentScale = targetZoom;
                ZoomView.this.mCurrentTranslateX = endTranslate.x;
                ZoomView.this.mCurrentTranslateY = endTranslate.y;
                fixTranslation();
                updateContentTransform(true);

                notifyZoomed();

                // A final scale of 1 or less, such as a double tap back to a minimum of 1, leaves
                // zoomed mode and returns to the identity transform.
                if (mCurrentScale <= 1) {
                    if (mScaleDetector.isInProgress()) {
                        Log.error("Shouldn't be running animation and ending zooming while scale detector is in progress.");
                        return;
                    }
                    Log.debug("Zoom finished '" + ZoomView.this + "'.");
                    cancel();
                    mZoomed = false;
                    mCurrentScale = 1.0f;
                    mCurrentTranslateX = 0;
                    mCurrentTranslateY = 0;
                    updateContentTransform(true);

                    if (mHasNotifiedZoomingBegan) {
                        notifyZoomingEnded();
                    }
                } else {
                    // A zoom that stays zoomed is also reported as a pan, since the visible region
                    // moved.
                    notifyListenerOnPan();
                }
            }
        }

        /**
         * Uses wall-clock time, so dropped frames make the steps larger instead of making the
         * animation longer.
         */
        private float interpolate()
        {
            long currTime = System.currentTimeMillis();
            float elapsed = (currTime - startTime) / ZOOM_TIME;
            elapsed = Math.min(1f, elapsed);
            return interpolator.getInterpolation(elapsed);
        }
    }

    /**
     * Fling scrolls the content in the direction determined by the user's gesture velocity,
     * bounded by the content borders.
     */
    class Fling implements Runnable
    {
        /**
         * Scroller position at the previous frame; only the difference is added to the stored
         * translation.
         */
        int currX, currY;
        OverScroller scroller;

        Fling(int velocityX, int velocityY)
        {
            setState(State.FLING);
            scroller = new OverScroller(mContext);

            // Clamp velocity to values that do not create a large effect.
            final int MAX_VELOCITY = 8000;
            // Example: a swipe at 12000 px/s is treated as 8000.
            if (velocityX < -MAX_VELOCITY) {
                velocityX = -MAX_VELOCITY;

            } else if (velocityX > MAX_VELOCITY) {
                velocityX = MAX_VELOCITY;
            }

            if (velocityY < -MAX_VELOCITY) {
                velocityY = -MAX_VELOCITY;

            } else if (velocityY > MAX_VELOCITY) {
                velocityY = MAX_VELOCITY;
            }

            // The fling starts from the translation drawn on the view, which is already clamped.
            int startX = (int) mZoomedView.getTranslationX();
            int startY = (int) mZoomedView.getTranslationY();

            // Clamping the most extreme values yields the allowed range: content 1000 wide at
            // scale 2 with origin 0 in a 600-wide view gives -1400 to 0. When the scaled content
            // fits the view, both bounds are the same fixed value and the fling cannot move.
            int minX = (int) constrainTranslation(mCurrentScale, -Integer.MAX_VALUE, mContentOriginX, mContentWidth, mViewWidth);
            int maxX = (int) constrainTranslation(mCurrentScale, Integer.MAX_VALUE, mContentOriginX, mContentWidth, mViewWidth);
            int minY = (int) constrainTranslation(mCurrentScale, -Integer.MAX_VALUE, mContentOriginY, mContentHeight, mViewHeight);
            int maxY = (int) constrainTranslation(mCurrentScale, Integer.MAX_VALUE, mContentOriginY, mContentHeight, mViewHeight);

            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
            currX = startX;
            currY = startY;
        }

        /**
         * Resets the state to NONE. Once the fling has finished its scroller is null, and this
         * does nothing.
         */
        public void cancel()
        {
            if (scroller != null) {
                if (mFling == this) {
                    mFling = null;
                }
                setState(State.NONE);
                scroller.forceFinished(true);
            }
        }

        @Override
        public void run()
        {
            if (mFling != this) {
                // Fling has been cancelled
                return;
            }
            // A zoom animation takes over the transform, so the fling drops itself without the
            // end-of-pan calls.
            if (mZoom != null) {
                mFling = null;
                return;
            }
            // The final position was applied on the previous frame; here the listeners are told
            // the pan ended, and the stored translation is clamped.
            if (scroller.isFinished()) {
                if (mFling == this) {
                    mFling = null;
                }

                notifyListenerOnPan();
                onPanEnded();

                scroller = null;
                setState(State.NONE);
                fixTranslation();

                return;
            }

            // Deltas are added rather than the absolute position, which keeps any offset between
            // the stored and the drawn translation.
            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                int dX = newX - currX;
                int dY = newY - currY;
                currX = newX;
                currY = newY;
                mCurrentTranslateX += dX;
                mCurrentTranslateY += dY;
                updateContentTransform();
                // Reposted every frame until the scroller reports that it has finished.
                compatPostOnAnimation(this);

                onPanWithConstrainedTranslation();
            }
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private GestureListener()
        {
        }

        /**
         * Re-creates the tap inside each auxiliary view. The position is mapped through the views
         * between here and the auxiliary view, leaving out that view's own scroll, and a copy of
         * the down event followed by an up event is dispatched to it. Only then does this view's
         * click handling run.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            for (AuxiliaryView av: mAuxiliaryViews) {
                float[] resultPoint = new float[2];
                convertFromParentViewToChild(ZoomView.this, av.getView(), e.getX(), e.getY(), resultPoint, true);
                MotionEvent translatedEvent = MotionEvent.obtain(e);
                translatedEvent.setLocation(resultPoint[0], resultPoint[1]);
                av.getView().dispatchTouchEvent(translatedEvent);
                MotionEvent translatedEvent2 = MotionEvent.obtain(translatedEvent);
                translatedEvent2.setAction(MotionEvent.ACTION_UP);
                av.getView().dispatchTouchEvent(translatedEvent2);
            }
            return performClick();
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            performLongClick();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Any earlier fling is cancelled first; while a zoom animation is pending no new fling
            // starts.
            if (mFling != null) {
                mFling.cancel();
                mFling = null;
            }
            if (mZoom != null) {
                return false;
            }
            mFling = new Fling((int) velocityX, (int) velocityY);
            compatPostOnAnimation(mFling);
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // Delegates so that subclasses can override the double-tap zoom.
            return ZoomView.this.onDoubleTap(e);
        }
    }

    /**
     * Finds deepest child view that contains touch coordinates
     */
    static View findDeepestChildRecursive(ViewGroup viewGroup, float viewX, float viewY, Rect workRect, float[] workCoordinate, Matrix workMatrix)
    {
        final float[] resultPoint = workCoordinate;
        // Child hit rectangles are in the group's scrolled content coordinates, so the group's
        // scroll is added first.
        viewX += viewGroup.getScrollX();
        viewY += viewGroup.getScrollY();
        int index = viewGroup.getChildCount() - 1;
        // Walks from the last child, the one drawn on top, so overlapping children resolve to the
        // topmost. Invisible children are skipped unless an animation is attached.
        for (int i = index; i >= 0; --i) {
            View child = viewGroup.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE || child.getAnimation() != null) {
                // getHitRect includes the child's transform, so a scaled or translated child is
                // hit where it is drawn.
                child.getHitRect(workRect);
                if (workRect.contains((int)viewX, (int)viewY)) {
                    if (child instanceof ViewGroup) {
                        // Converts into the child's own coordinates by subtracting its position
                        // and then undoing its matrix; a matrix that cannot be inverted leaves the
                        // point untransformed.
                        float x = viewX - child.getLeft();
                        float y = viewY - child.getTop();
                        Matrix matrix = child.getMatrix();
                        if (!matrix.isIdentity()) {
                            if (matrix.invert(workMatrix)) {
                                resultPoint[0] = x;
                                resultPoint[1] = y;
                                workMatrix.mapPoints(resultPoint);
                                x = resultPoint[0];
                                y = resultPoint[1];
                            } else {
                                Log.error("Cannot invert matrix '" + matrix + "' for view '" + child + "'.");
                            }
                        }
                        return findDeepestChild((ViewGroup)child, x, y);
                    }
                    return child;
                }
            }
        }
        // With no child under the point the group itself is the result; a hit view that is not a
        // group is returned as is.
        return viewGroup;
    }

    /**
     * Finds deepest child view that contains touch coordinates
     */
    static View findDeepestChild(ViewGroup view, float x, float y)
    {
        return findDeepestChildRecursive(view, x, y, new Rect(), new float[2], new Matrix());
    }

    /**
     * Each view in a ViewGroup may have its own translation, these translations need to be
     * recursively mapped to find the destination coordinate in the root view.
     */
    static View convertPointFromChildView(View targetView, float childX, float childY,
                                          float[] resultPoint)
    {
        View rootView = targetView;
        float[] workPoint = new float[2];
        float x = childX;
        float y = childY;

        // Climbs while the parent is a View. At each step the view's matrix is applied, its
        // position added and its scroll subtracted. The loop stops at the topmost View, whose
        // scroll is subtracted last; that view is returned, and resultPoint holds the point in its
        // coordinates.
        while (rootView.getParent() != null && rootView.getParent() instanceof View) {
            View view = (View) rootView.getParent();
            Matrix matrix = rootView.getMatrix();
            workPoint[0] = x;
            workPoint[1] = y;
            matrix.mapPoints(workPoint);
            x = workPoint[0];
            y = workPoint[1];

            x += rootView.getLeft();
            y += rootView.getTop();
            x -= rootView.getScrollX();
            y -= rootView.getScrollY();

            rootView = view;
        }
        x -= rootView.getScrollX();
        y -= rootView.getScrollY();
        resultPoint[0] = x;
        resultPoint[1] = y;

        return rootView;
    }

    /**
     * Given a root view that should be an implicit parent through the view hierarchy of the targetView,
     * convert points in that root view to be within the targetView's coordinate system. This accounts
     * for any transformations along the way in the view hierarchy.
     *
     * @param scrollChildSpace If true, the scroll offset of the target view itself is not applied.
     */
    static boolean convertFromParentViewToChild(View sourceView, View targetView,
            float sourceX, float sourceY, float[] resultPoint, boolean scrollChildSpace)
    {
        // Collects the target and its ancestors up to, but not including, sourceView. Only parents
        // are compared, so a target equal to sourceView, or one outside its subtree, makes this
        // return false and leaves resultPoint untouched.
        List<View> views = new ArrayList<View>();
        View itView = targetView;
        boolean foundRoot = false;
        do {
            views.add(itView);
            if (itView.getParent() != null && itView.getParent() instanceof View) {
                if (itView.getParent() == sourceView) {
                    foundRoot = true;
                    break;
                }
                itView = (View)itView.getParent();
            } else {
                break;
            }
        } while (true);

        if (!foundRoot) {
            Log.error("Given treeRootView '" + sourceView + "' not in view hierarchy '" + views + "'.");
            return false;
        }
        // Walks back down from the outermost collected view. The source's scroll is added first;
        // then, for each view, its position is subtracted, its scroll added and its matrix
        // inverted, mirroring findDeepestChildRecursive.
        float translatedX = sourceX + sourceView.getScrollX();
        float translatedY = sourceY + sourceView.getScrollY();
        float[] workPoint = new float[2];
        Matrix matrix = new Matrix();
        for (int i = views.size() - 1; i >= 0; --i) {
            View view = views.get(i);
            int scrollX = 0;
            int scrollY = 0;
            // With scrollChildSpace set, the target's own scroll is not added, so the result is
            // relative to the target's visible area rather than its scrolled content.
            if (view != targetView || !scrollChildSpace) {
                scrollX = view.getScrollX();
                scrollY = view.getScrollY();
            }
            translatedX -= view.getLeft();
            translatedY -= view.getTop();
            translatedX += scrollX;
            translatedY += scrollY;
            Matrix viewMatrix = view.getMatrix();
            if (!viewMatrix.isIdentity()) {
                if (viewMatrix.invert(matrix)) {
                    workPoint[0] = translatedX;
                    workPoint[1] = translatedY;
                    matrix.mapPoints(workPoint);
                    translatedX = workPoint[0];
                    translatedY = workPoint[1];
                } else {
                    Log.error("Cannot invert matrix '" + viewMatrix + "' for view '" + sourceView + "'.");
                }
            }
        }

        resultPoint[0] = translatedX;
        resultPoint[1] = translatedY;
        return true;
    }

    /**
     * Ignored when not zoomed; otherwise the onPan hook gets the clamped translation before the
     * listener is called.
     */
    private void notifyListenerOnPan()
    {
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }
        onPanWithConstrainedTranslation();
        ZoomViewListener zoomViewListener = getZoomViewListener();
        if (zoomViewListener != null) {
            zoomViewListener.onPan(this);
        }
    }

    private void onPanWithConstrainedTranslation()
    {
        float panX = constrainTranslation(mCurrentScale, mCurrentTranslateX, mContentOriginX, mContentWidth, mViewWidth);
        float panY = constrainTranslation(mCurrentScale, mCurrentTranslateY, mContentOriginY, mContentHeight, mViewHeight);
        onPan(panX, panY);
    }

    /**
     * The flag is set only when zoomed, so a later ended notification pairs with a began that
     * actually went out. Repeated calls while zoomed repeat the callbacks.
     */
    private void notifyZoomingBegan()
    {
        Log.debug("notifyZoomingBegan, mHasNotifiedZoomingBegan: " + mHasNotifiedZoomingBegan);
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }
        onZoomingBegan();
        mHasNotifiedZoomingBegan = true;

        ZoomViewListener zoomViewListener = getZoomViewListener();
        if (zoomViewListener != null) {
            zoomViewListener.onZoomingBegan(this);
        }
    }

    /**
     * Unlike began and ended, this leaves mHasNotifiedZoomingBegan alone.
     */
    private void notifyZoomingWillEnd() {
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }
        onZoomingWillEnd();

        ZoomViewListener zoomViewListener = getZoomViewListener();
        if (zoomViewListener != null) {
            zoomViewListener.onZoomingWillEnd(this);
        }
    }

    /**
     * Has no zoomed check, since its callers have already set mZoomed to false. Clearing the flag
     * lets the next began pair up again.
     */
    private void notifyZoomingEnded()
    {
        Log.debug("notifyZoomingEnded, mHasNotifiedZoomingBegan: " + mHasNotifiedZoomingBegan);
        onZoomingEnded();
        mHasNotifiedZoomingBegan = false;

        ZoomViewListener zoomViewListener = getZoomViewListener();
        if (zoomViewListener != null) {
            zoomViewListener.onZoomingEnded(this);
        }
    }

    /**
     * Reports the current scale after a pinch ends in range or a zoom animation finishes.
     */
    private void notifyZoomed()
    {
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }
        onZoomed();

        ZoomViewListener zoomViewListener = getZoomViewListener();
        if (zoomViewListener != null) {
            zoomViewListener.onZoomed(this, getCurrentZoom());
        }
    }


    /**
     * Returns the allowed translation for one axis. When the scaled content is longer than the
     * view, the translation is clamped so the content rectangle covers the view: with scale 2,
     * origin 10, length 100 and view 150, an input of 0 becomes -20 (left edge at 0) and -200
     * becomes -70 (right edge at 150). When the content fits, the input is ignored; the
     * rectangle's unscaled centre is kept where it is, shifted only as far as needed to keep the
     * rectangle inside the view.
     */
    private static float constrainTranslation(float scale, float translation, float contentOrigin, float contentLength, float viewLength)
    {
        float scaledContentLength = scale * contentLength;
        float deltaTranslation;
        if (scaledContentLength <= viewLength) {
            // Content smaller than view, center it
            float scaledContentCenterX = (contentOrigin + contentLength / 2.0f);
            float leftOfView = scaledContentCenterX - scaledContentLength / 2.0f;
            float rightOfView = viewLength - (scaledContentLength / 2.0f + scaledContentCenterX);
            // Example: scale 1.2, origin 0, length 100 and view 150 keep the centre 50 in place
            // with -10; the left edge would then sit at -10, so the result is moved up to 0.
            deltaTranslation = scaledContentCenterX - scale * scaledContentCenterX;
            if (rightOfView < 0) {
                deltaTranslation += rightOfView;
            }
            if (leftOfView < 0) {
                deltaTranslation -= leftOfView;
            }
        } else {
            // Screen position of the rectangle's left edge. It is limited to at most 0 and at
            // least the view length minus the scaled length, then turned back into a translation.
            float right = translation + scale * contentOrigin;
            if (right > 0) {
                right = 0;
            }
            float left = viewLength - scaledContentLength;
            if (right < left) {
                right = left;
            }
            deltaTranslation = right + -contentOrigin * scale;
        }
        return deltaTranslation;
    }

    /**
     * Multiplies the scale and moves the translation so the point under the focus stays put. A
     * step that would cross the overshoot bounds is dropped entirely rather than clamped, so the
     * pinch simply stops following the fingers. Nothing happens when not zoomed.
     */
    private void scaleWithFocus(float deltaScale, float focusX, float focusY)
    {
        if (!mZoomed) {
            Log.error("Changing mCurrentScale while not zoomed.");
            return;
        }
        float newScale = mCurrentScale * deltaScale;
        if (newScale < mSuperMinScale) {
            return;
        } else if (newScale > mSuperMaxScale) {
            return;
        }

        mCurrentScale = newScale;

        // Example: translation 0, focus 100 and factor 2 give -100, and content point 100 is then
        // drawn at 100 * 2 - 100 = 100.
        mCurrentTranslateX = (mCurrentTranslateX - focusX) * deltaScale + focusX;
        mCurrentTranslateY = (mCurrentTranslateY - focusY) * deltaScale + focusY;
    }

    void updateContentTransform()
    {
        // Draws with clamping; only the intermediate frames of a Zoom animation draw unclamped.
        updateContentTransform(true);
    }

    /**
     * Maps an event from an auxiliary view's coordinates into this view's by applying that view's
     * original scale and offset: original scale 0.5 and position 40 turn x 100 into 90. Events for
     * other views come back unchanged; for auxiliary views a new single-pointer event is obtained.
     */
    protected MotionEvent convertAuxiliaryViewEventCoordinatesToZoomView(View auxiliaryView, MotionEvent seq)
    {
        AuxiliaryView auxView = getAuxiliaryView(auxiliaryView);

        if (auxView == null) {
            // Not an auxiliary view, return the event unchanged
            return seq;
        }

        float x = seq.getX() * auxView.getOriginalScale();
        float y = seq.getY() * auxView.getOriginalScale();

        x += auxView.getOriginalX();
        y += auxView.getOriginalY();

        return MotionEvent.obtain(seq.getDownTime(), seq.getEventTime(), seq.getAction(), x, y, seq.getMetaState());
    }

    /**
     * The flag only matters in zoomed mode; the unzoomed transform is fixed.
     */
    private void updateContentTransform(boolean constrainTransform) {
        if (isZoomed()) {
            updateContentTransformForZoomedState(constrainTransform);
        } else {
            updateContentTransformForUnzoomedState();
        }
    }

    private void updateContentTransformForZoomedState(boolean constrainTransform)
    {
        float cumulativeScaleX = mCurrentScale;
        float cumulativeScaleY = mCurrentScale;
        float cumulativeTranslateX = mCurrentTranslateX;
        float cumulativeTranslateY = mCurrentTranslateY;

        if (constrainTransform) {
            cumulativeTranslateX = constrainTranslation(cumulativeScaleX, cumulativeTranslateX, mContentOriginX, mContentWidth, mViewWidth);
            cumulativeTranslateY = constrainTranslation(cumulativeScaleY, cumulativeTranslateY, mContentOriginY, mContentHeight, mViewHeight);
        }

        setViewTransform(mZoomedView, cumulativeScaleX, cumulativeScaleY, cumulativeTranslateX, cumulativeTranslateY);

        for (AuxiliaryView av : mAuxiliaryViews) {
            View aux = av.getView();
            float auxScale = av.getOriginalScale();
            // With pivot 0, a view laid out with its left edge at origX ends up at origX + T +
            // origX * (s - 1) = origX * s + T, exactly where a content point at origX is drawn,
            // and its size is multiplied by its own scale. Example: origX 50, s 2 and T -30 give
            // 70.
            setViewTransform(aux, cumulativeScaleX * auxScale, cumulativeScaleY * auxScale, cumulativeTranslateX + av.getOriginalX() * (cumulativeScaleX - 1), cumulativeTranslateY + av.getOriginalY() * (cumulativeScaleY - 1));
        }
    }

    private void updateContentTransformForUnzoomedState()
    {
        // Unzoomed, the content is untransformed and the auxiliary views are drawn at their
        // original scale in their laid-out place.
        setViewTransform(mZoomedView, 1, 1, 0, 0);
        for (AuxiliaryView av : mAuxiliaryViews) {
            View auxiliaryView = av.getView();
            float auxScale = av.getOriginalScale();
            setViewTransform(auxiliaryView, auxScale, auxScale, 0, 0);
        }
    }

    /**
     * Pivot 0 makes scaling happen about the view's top-left, so a drawn point is simply position
     * + translation + local coordinate * scale, which all of the translation math relies on.
     */
    private void setViewTransform(View view, float scaleX, float scaleY, float translateX, float translateY)
    {
        view.setPivotX(0);
        view.setPivotY(0);
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
        view.setTranslationX(translateX);
        view.setTranslationY(translateY);
    }

    /**
     * Writes the clamp into the stored translation, so later deltas start from the drawn position;
     * outside zoomed mode the translation is zeroed.
     */
    private void fixTranslation()
    {
        if (mZoomed) {
            mCurrentTranslateX = constrainTranslation(mCurrentScale, mCurrentTranslateX, mContentOriginX, mContentWidth, mViewWidth);
            mCurrentTranslateY = constrainTranslation(mCurrentScale, mCurrentTranslateY, mContentOriginY, mContentHeight, mViewHeight);
        } else {
            mCurrentTranslateX = 0;
            mCurrentTranslateY = 0;
        }
    }

    /**
     * Posts for the next animation frame, or, on releases without postOnAnimation, after 16 ms,
     * roughly one frame at 60 Hz.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void compatPostOnAnimation(Runnable runnable)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postOnAnimation(runnable);
        } else {
            postDelayed(runnable, 16);
        }
    }

    /**
     * Linear search by identity; returns null for views that were never registered.
     */
    AuxiliaryView getAuxiliaryView(View view)
    {
        for (AuxiliaryView entry : mAuxiliaryViews) {
            if (entry.getView() == view) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Toggles between the limits: at or below the minimum it zooms to the maximum, otherwise back
     * to the minimum. With limits 1 and 3, scale 1 goes to 3 and scale 2 goes to 1. It is refused
     * unless idle, with no animation or fling running, and zooming allowed.
     */
    protected boolean onDoubleTap(MotionEvent event)
    {
        if (mState != State.NONE) {
            // Double tap should only be honored in the idle-state
            return false;
        }
        if (mZoom != null) {
            // Already animating a zoom
            return false;
        }
        if (mFling != null) {
            // Ignore double tap while flinging
            return false;
        }
        if (!canBeZoomed()) {
            return false;
        }
        float targetZoom = (mCurrentScale <= getMinZoom()) ? getMaxZoom() : getMinZoom();
        // Equal limits leave nothing to animate.
        if (mCurrentScale == targetZoom) {
            return false;
        }
        float focusX = event.getX();
        float focusY = event.getY();
        float[] resultPoint = new float[2];
        // The tap point is resolved to the deepest child and expressed in the topmost ancestor's
        // coordinates, so the delayed animation can map it back into this view.
        View view = findDeepestChild(this, focusX, focusY);
        convertFromParentViewToChild(this, view, focusX, focusY, resultPoint, false);
        final float finalTargetX = resultPoint[0];
        final float finalTargetY = resultPoint[1];
        final View rootView = convertPointFromChildView(view, finalTargetX, finalTargetY, resultPoint);
        // Zooming in enters zoomed mode now, so the animation is allowed to run; zooming out
        // announces will-end, which is ignored when not zoomed.
        if (targetZoom > getMinZoom()) {
            boolean oldZoomed = mZoomed;
            mZoomed = true;
            if (!oldZoomed) {
                notifyZoomingBegan();
            }
        } else if (targetZoom <= getMinZoom()) {
            notifyZoomingWillEnd();
        }
        if (!mZoomed) {
            Log.warn("Starting zoom while not zoomed.");
            return false;
        }
        // A pinch in progress takes priority, and the double tap is refused.
        if (mScaleDetector.isInProgress()) {
            Log.warn("Shouldn't start animating while being scaled by gesture.");
            return false;
        }

        // Start with a temporary zoom to 1.0, then animate to the target zoom shortly after
        final Zoom placeholderZoom = new Zoom(1, 0, 0);
        // While mZoom holds the placeholder, the scale detector, flings and further double taps
        // stay blocked until the real animation replaces it.
        mZoom = placeholderZoom;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // A reset or a newer zoom replaced the placeholder during the delay; this run then
                // does nothing.
                if (mZoom != placeholderZoom) {
                    return;
                }
                float focusedX = finalTargetX;
                float focusedY = finalTargetY;
                // Map the focus point from the root view back into this view's coordinate space
                if (convertFromParentViewToChild(rootView, ZoomView.this, resultPoint[0], resultPoint[1], resultPoint, false)) {
                    focusedX = resultPoint[0];
                    focusedY = resultPoint[1];
                }

                mZoom = new Zoom(targetZoom, focusedX, focusedY);
                compatPostOnAnimation(mZoom);
            }
        }, 16);

        return true;
    }

}
