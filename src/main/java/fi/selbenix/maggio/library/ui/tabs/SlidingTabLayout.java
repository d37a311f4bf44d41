/*
 * A tab strip bound to a ViewPager. It builds one title view per adapter page through a
 * TabTitleProvider and places each into a left, a horizontally scrolling center, or a right group
 * laid out in one row. An underline indicator view is overlaid at the bottom. Page-scroll
 * callbacks store the current scroll position and offset, and onDraw then lays out the indicator
 * between the current and the next tab, clamped at group borders. Tab clicks change the pager
 * item, and a click that crosses groups animates the indicator instead. setTheme and
 * setTabTitleProvider must run before setViewPager, because building the titles reads the theme's
 * unselected style and throws without a provider.
 */
package fi.selbenix.maggio.library.ui.tabs;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.Mutable;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 */
public class SlidingTabLayout extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener, TabNavigator {
    /**
     * Top margin in dp applied to each tab group in setTheme, converted with the display density
     * (20dp at density 2.0 gives 40px).
     */
    private static final int TOP_TAB_VIEW_VERTICAL_PADDING_DIPS = 20;
    /**
     * Gap between neighbouring tabs; each side of a tab gets half of it, so 20dp becomes 10dp of
     * padding per side.
     */
    private static final int TAB_VIEW_HORIZONTAL_SPACING_DIPS = 20;
    /**
     * Outer padding used instead of half spacing on the outer side of the first and last text tab.
     */
    private static final int TAB_VIEW_HORIZONTAL_PADDING_DIPS = 16;
    private static final int TAB_VIEW_GRADIENT_WIDTH_DIPS = 8;

    /**
     * Duration in milliseconds shared by the center-group scroll animation and the indicator
     * animation.
     */
    private static final int ANIMATION_DURATION = 250;

    /**
     * Callback that runOnAllTabGroups applies to each of the three group containers.
     */
    interface ViewGroupRunnable {
        void run(ViewGroup view);
    }

    /**
     * Callback that receives each title view together with its running index across all groups.
     */
    interface ViewIndexRunnable {
        void run(View view, int index);
    }

    /**
     * Gives the indicator color for a tab position by cycling through the configured colors.
     * setTheme supplies a single color, so every position gets that color; setIndicatorColors must
     * run before the first lookup.
     */
    static class SimpleTabColorizer {
        private int[] mIndicatorColors;

        private SimpleTabColorizer() {
        }

        final int getIndicatorColor(int position) {
            // The modulo wraps positions past the end; with two colors, position 3 gives 3 % 2 =
            // 1, the second color.
            return mIndicatorColors[position % mIndicatorColors.length];
        }

        void setIndicatorColors(int... colors) {
            mIndicatorColors = colors;
        }
    }

    /**
     * Scratch buffer reused on every draw for a [left, right] pair, so onDraw does not allocate
     * per frame.
     */
    private final int[] mOnDrawTempCoordinates = new int[2];

    /**
     * Invoked when the tab of the page that is already current is tapped.
     */
    TapToScrollToTopListener mTapToScrollToTopListener;
    /**
     * Lets the center group scroll horizontally; its scrollX has to be subtracted when center
     * titles are mapped into this layout's coordinates.
     */
    private final HorizontalScrollView mTabGroupCenterScrollView;
    private final LinearLayout mTabGroupLeft;
    /**
     * Holds the center scroll view and the two gradient overlays; it is the view whose left edge
     * positions center titles.
     */
    private final FrameLayout mTabGroupCenterContainer;
    private final LinearLayout mTabGroupCenter;
    private final LinearLayout mTabGroupRight;
    private final View mGradientLeft;
    private final View mGradientRight;
    private final View mIndicatorView;
    private final View mIndicatorBackgroundView;
    private int mIndicatorBackgroundColor = Color.TRANSPARENT;
    private final SimpleTabColorizer mTabColorizer;
    private TextViewStyle mSelectedItemTitleStyle;
    private TextViewStyle mUnselectedItemTitleStyle;
    private float mSelectedIndicatorThickness;
    /**
     * Fraction from 0 to 1 of the scroll from mSelectedScrollIndex toward the following page, as
     * reported by onPageScrolled.
     */
    private float mSelectionOffset;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private InternalViewPagerListener mInternalPageChangeListener;
    // Set when a tab click moves the selection into a different tab group than the current
    // item; the indicator is then animated instead of being laid out during draw.
    private boolean mInterGroupTabClick;
    /**
     * The page index used for indicator drawing (the left page of an ongoing scroll), while
     * mSelectedIndex is the last selected page. Both are matched to title views by counting the
     * left, then center, then right group children. They therefore equal adapter positions only
     * when the provider assigns groups in that order.
     */
    private int mSelectedScrollIndex;
    private int mSelectedIndex;
    private TabTitleProvider mTabTitleProvider;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds a fixed view tree: a row of three groups, then the indicator background and indicator
     * added last to this FrameLayout so they draw on top of the row. Both indicator views start at
     * zero size and get their bounds only from the manual layout() calls in onDraw and
     * animateIndicator. The gradients use absolute LEFT and RIGHT gravity.
     */
    @SuppressLint("RtlHardcoded")
    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LinearLayout layoutContainer = null;
        {
            // - view container
            // |-- tab view groups
            // |-- gradients
            // |-- indicator
            layoutContainer = new LinearLayout(context);
            layoutContainer.setOrientation(LinearLayout.HORIZONTAL);
            // The row wraps its content height, and the indicator is placed over the bottom of
            // that area using this layout's height.
            addView(layoutContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            {
                // Left tab group layout setup
                mTabGroupLeft = new LinearLayout(context);
                mTabGroupLeft.setOrientation(LinearLayout.HORIZONTAL);
                mTabGroupLeft.setGravity(Gravity.CENTER_VERTICAL);
                layoutContainer.addView(mTabGroupLeft, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }

            {
                // Center tab group layout setup
                mTabGroupCenterContainer = new FrameLayout(context);
                // A weight of 1 gives the center container all width left over once the left and
                // right groups have wrapped their content.
                mTabGroupCenterContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                layoutContainer.addView(mTabGroupCenterContainer);

                mTabGroupCenter = new LinearLayout(context);
                mTabGroupCenter.setGravity(Gravity.CENTER_VERTICAL);

                mTabGroupCenterScrollView = new HorizontalScrollView(context);
                mTabGroupCenterScrollView.setHorizontalScrollBarEnabled(false);
                mTabGroupCenterScrollView.addView(mTabGroupCenter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                FrameLayout.LayoutParams centerParams = new LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                centerParams.gravity = Gravity.CENTER_VERTICAL;
                mTabGroupCenterContainer.addView(mTabGroupCenterScrollView);
                mTabGroupCenterScrollView.setLayoutParams(centerParams);
            }

            {
                // Gradients for center group, to indicate scrolling
                int gradientWidth = (int)Helpers.convertDpToPixels(
                        context, TAB_VIEW_GRADIENT_WIDTH_DIPS);

                mGradientLeft = new View(context);
                // The gradient heights start at 0; onLayout stretches them to this layout's height
                // whenever its bounds change.
                LayoutParams positionLeft = new LayoutParams(gradientWidth, 0);
                positionLeft.gravity = Gravity.LEFT;
                mGradientLeft.setLayoutParams(positionLeft);
                mTabGroupCenterContainer.addView(mGradientLeft);

                mGradientRight = new View(context);
                LayoutParams positionRight = new LayoutParams(gradientWidth, 0);
                positionRight.gravity = Gravity.RIGHT;
                mGradientRight.setLayoutParams(positionRight);
                mTabGroupCenterContainer.addView(mGradientRight);
            }

            { // Right tab group layout setup
                mTabGroupRight = new LinearLayout(context);
                mTabGroupRight.setOrientation(LinearLayout.HORIZONTAL);
                mTabGroupRight.setGravity(Gravity.CENTER_VERTICAL);
                layoutContainer.addView(mTabGroupRight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }

            {
                //indicator background
                mIndicatorBackgroundView = new View(context);
                mIndicatorBackgroundView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                addView(mIndicatorBackgroundView);
            }

            {
                // Indicator view setup
                mIndicatorView = new View(context);
                mIndicatorView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                addView(mIndicatorView);
            }
        }

        {
            // Setup tab colorizer to return our preferred color
            mTabColorizer = new SimpleTabColorizer();
        }
    }

    public void setTapToScrollToTopListener(TapToScrollToTopListener tapToScrollToTopListener) {
        mTapToScrollToTopListener = tapToScrollToTopListener;
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener} that receives the page change events
     * forwarded by this layout.
     *
     * @param listener Listener to set
     */
    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    @Override
    public void setTabTitleProvider(TabTitleProvider tabTitleProvider) {
        mTabTitleProvider = tabTitleProvider;
    }

    /**
     * Clears every group first, so a repeated call rebuilds the titles instead of appending to
     * them. The internal listener is replaced only when the pager differs, and it is removed from
     * the old pager so no pager keeps delivering events here. The same pager passed again keeps
     * its existing listener and gets no second one.
     */
    @Override
    public void setViewPager(ViewPager viewPager) {
        runOnAllTabGroups(ViewGroup::removeAllViews);

        if (viewPager != mViewPager) {
            if (mViewPager != null && mInternalPageChangeListener != null) {
                mViewPager.removeOnPageChangeListener(mInternalPageChangeListener);
            }
            mInternalPageChangeListener = new InternalViewPagerListener();
            viewPager.addOnPageChangeListener(mInternalPageChangeListener);
            mViewPager = viewPager;
        }

        // Throws unless a title provider has been set and the pager already has an adapter.
        populateTabStrip();
    }

    @Override
    public void setTheme(TabNavigatorTheme theme) {
        setBackgroundColor(theme.getBackgroundColor());
        // Only one color is given, so getIndicatorColor returns it for every position.
        mTabColorizer.setIndicatorColors(theme.getSelectedIndicatorColor());
        setBackgroundColor(theme.getBackgroundColor());
        updateGradients(theme.getBackgroundColor());
        mSelectedIndicatorThickness = theme.getSelectedIndicatorThickness();
        mSelectedItemTitleStyle = theme.getSelectedItemTitleStyle();
        mUnselectedItemTitleStyle = theme.getUnselectedItemTitleStyle();
        mIndicatorBackgroundColor = theme.getSelectionViewBackgroundColor();

        final int topPadding = (int)(TOP_TAB_VIEW_VERTICAL_PADDING_DIPS *
                getResources().getDisplayMetrics().density);
        // The theme's bottom padding is in dp and is converted the same way as the top margin.
        final int bottomMargin = (int)(theme.getTabBarViewBottomPadding() *
                getResources().getDisplayMetrics().density);
        // The margins are written into the existing layout params of the three row children, so
        // all groups share the same vertical offsets.
        for (LinearLayout.LayoutParams layoutParams : new LinearLayout.LayoutParams[]{
                (LinearLayout.LayoutParams)mTabGroupLeft.getLayoutParams(),
                (LinearLayout.LayoutParams)mTabGroupRight.getLayoutParams(),
                (LinearLayout.LayoutParams)mTabGroupCenterContainer.getLayoutParams()
        }) {
            // set vertical margins
            layoutParams.topMargin = topPadding;
            layoutParams.bottomMargin = bottomMargin;
        }

        invalidate();
    }

    /**
     * Clearing the alpha byte keeps the hue, so each gradient fades from the background color to a
     * transparent version of it (0xFF336699 becomes 0x00336699). The left overlay is opaque at its
     * outer left edge and the right overlay at its outer right edge, which softens center tabs
     * scrolling under them.
     */
    private void updateGradients(int rgb) {
        int transparent = rgb & 0x00FFFFFF;
        mGradientLeft.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{rgb, transparent}));
        mGradientRight.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{transparent, rgb}));
    }

    /**
     * The fixed left, center, right order defines the index order that every index-based helper
     * relies on.
     */
    private void runOnAllTabGroups(ViewGroupRunnable runnable) {
        for (ViewGroup group : new ViewGroup[]{mTabGroupLeft, mTabGroupCenter, mTabGroupRight}) {
            runnable.run(group);
        }
    }

    /**
     * Applies the unselected style and horizontal padding to a new title view. Only TextView and
     * ImageView are accepted; anything else throws. For text tabs, the first gets the outer
     * padding on its left and the last on its right, and other sides get half spacing. Image tabs
     * always get half spacing on the left. At density 2.0 the outer padding is 32px and the half
     * spacing 20px.
     */
    private void adjustTitleView(View titleView, boolean isFirstChild, boolean isLastChild) {
        final int horizontalPaddingPx = (int)(TAB_VIEW_HORIZONTAL_PADDING_DIPS *
                getResources().getDisplayMetrics().density);
        final int spacingPx = (int)(TAB_VIEW_HORIZONTAL_SPACING_DIPS *
                getResources().getDisplayMetrics().density);
        final int left, right;
        if (!(titleView instanceof TextView) && !(titleView instanceof ImageView)) {
            throw new IllegalStateException("Unsupported view: " + String.valueOf(titleView.getClass()));
        }
        if (titleView instanceof TextView) {
            TextView textView = (TextView)titleView;
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mUnselectedItemTitleStyle.getTextSizeSP());
            textView.setTypeface(mUnselectedItemTitleStyle.getTypeface());

            // Ensure that title view items have the selectableBackground with padding
            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectable item background for touch feedback. Padding is
            // applied after it, because setting a background can replace a view's padding with the
            // drawable's own.
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
            textView.setTextColor(mUnselectedItemTitleStyle.getColor());

            left = isFirstChild ? horizontalPaddingPx : spacingPx / 2;
            right = isLastChild ? horizontalPaddingPx : spacingPx / 2;
        } else {
            left = spacingPx / 2;
            right = isLastChild ? horizontalPaddingPx : spacingPx / 2;
        }

        titleView.setPadding(left, 0, right, 0);
    }

    /**
     * Creates one title view per adapter page, styles it and sets its page title if it is text. It
     * attaches the shared click listener and appends it to the group the provider names. The
     * selected indices are then synced to the pager's current item and the selected style is
     * applied.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();

        if (mTabTitleProvider == null) {
            throw new IllegalStateException("TabTitleProvider has not been set");
        }
        if (adapter == null) {
            throw new IllegalStateException("View pages must be properly initialized");
        }

        int pagesCount = adapter.getCount();
        for (int i = 0; i < pagesCount; i++) {
            final View titleView = mTabTitleProvider.getTitleView(i);
            final boolean isFirstChild = i == 0;
            final boolean isLastChild = i == (pagesCount - 1);
            adjustTitleView(titleView, isFirstChild, isLastChild);

            if (TextView.class.isInstance(titleView)) {
                ((TextView)titleView).setText(adapter.getPageTitle(i));
            }

            // One shared listener serves all tabs; it finds the clicked tab by comparing view
            // identity.
            titleView.setOnClickListener(tabClickListener);

            TabGroup tabGroup = mTabTitleProvider.getTabGroup(i);
            switch (tabGroup) {
                case TAB_GROUP_LEFT:
                    mTabGroupLeft.addView(titleView);
                    break;

                case TAB_GROUP_CENTER:
                    mTabGroupCenter.addView(titleView);
                    break;

                case TAB_GROUP_RIGHT:
                    mTabGroupRight.addView(titleView);
                    break;
            }
        }

        // Both indices start at the current page, so the indicator and the title styles begin
        // under it.
        mSelectedIndex = mViewPager.getCurrentItem();
        mSelectedScrollIndex = mSelectedIndex;
        refreshTitleColors();
    }

    /**
     * Sums the children of all three groups; Mutable holds the running total because the lambda
     * cannot assign a local.
     */
    private int getTabGroupChildCount() {
        Mutable<Integer> childCount = new Mutable<>(0);
        runOnAllTabGroups((tabGroup) ->
                childCount.setObject(childCount.getObject() + tabGroup.getChildCount()));
        return childCount.getObject();
    }

    void refreshTitleColors() {
        updateTitlesStyle(mSelectedIndex);
        invalidate();
    }

    /**
     * The index keeps increasing across groups: with 2 left and 3 center tabs, the center tabs get
     * 2 to 4 and the first right tab gets 5.
     */
    private void runOnAllTabItemViews(ViewIndexRunnable runnable) {
        Mutable<Integer> index = new Mutable<>(0);

        runOnAllTabGroups((tabGroup) -> {
            for (int i = 0; i < tabGroup.getChildCount(); i++) {
                runnable.run(tabGroup.getChildAt(i), index.getObject());
                index.setObject(index.getObject() + 1);
            }
        });
    }

    /**
     * Returns the row child whose left edge positions the given title, or null when no group holds
     * it. For a center title this is the container rather than the scrolling LinearLayout, because
     * the container's left is in row coordinates and the scroll offset is subtracted separately.
     */
    private View getContainerForTitleView(View view) {
        final Mutable<View> retVal = new Mutable<>();
        runOnAllTabGroups((tabGroup) -> {
            // Already found
            if (retVal.getObject() != null) {
                return;
            }

            for (int i = 0; i < tabGroup.getChildCount(); i++) {
                if (view == tabGroup.getChildAt(i)) {
                    if (tabGroup == mTabGroupCenter) {
                        retVal.setObject(mTabGroupCenterContainer);
                    } else {
                        retVal.setObject(tabGroup);
                    }

                    return;
                }
            }
        });

        return retVal.getObject();
    }

    /**
     * The title at selectedIndex gets the selected style and all others the unselected one. Text
     * titles get color, typeface and size; image titles are tinted through a SRC_ATOP color
     * filter.
     */
    private void updateTitlesStyle(int selectedIndex) {
        runOnAllTabItemViews((View view, int index) -> {
            final boolean isCurrIndex = index == selectedIndex;
            final int color = (isCurrIndex ? mSelectedItemTitleStyle : mUnselectedItemTitleStyle).
                    getColor();

            if (view instanceof TextView) {
                final Typeface typeface = (isCurrIndex ? mSelectedItemTitleStyle : mUnselectedItemTitleStyle).
                        getTypeface();
                final Float textSizeSP = (isCurrIndex ? mSelectedItemTitleStyle : mUnselectedItemTitleStyle).
                        getTextSizeSP();
                final TextView textView = (TextView)view;
                textView.setTextColor(color);
                textView.setTypeface(typeface);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSP);
            } else if (view instanceof ImageView) {
                ((ImageView)view).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The gradients were added with zero height, so they are resized and laid out right away
        // to span this layout's full height.
        if (changed) {
            // Update gradients to match height of view
            mGradientLeft.getLayoutParams().height = getHeight();
            mGradientLeft.layout(mGradientLeft.getLeft(), mGradientLeft.getTop(),
                    mGradientLeft.getRight(), mGradientLeft.getTop() + getHeight());
            mGradientRight.getLayoutParams().height = getHeight();
            mGradientRight.layout(mGradientRight.getLeft(), mGradientRight.getTop(),
                    mGradientRight.getRight(), mGradientRight.getTop() + getHeight());
        }
    }

    /**
     * Maps a global tab index onto the group that holds it. With 2 left and 3 center tabs, index 4
     * gives center child 2 and index 6 gives right child 1. An index past all groups yields null
     * from getChildAt, which callers turn into an exception.
     */
    private View getTabBarChildAt(int index) {
        final int leftChildCount = mTabGroupLeft.getChildCount();
        final int centerChildCount = mTabGroupCenter.getChildCount();

        if (index < leftChildCount) {
            return mTabGroupLeft.getChildAt(index);
        } else if ((index >= leftChildCount) && (index < leftChildCount + centerChildCount)) {
            return mTabGroupCenter.getChildAt(index - leftChildCount);
        }

        return mTabGroupRight.getChildAt(index - leftChildCount - centerChildCount);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTabTitleProvider == null) {
            return;
        }
        // While a cross-group click animation runs, onDraw leaves the indicator alone so it does
        // not fight animateIndicator; the flag is cleared when the pager goes idle.
        if (mInterGroupTabClick) {
            // Indicator view must be clamped inside the center group for tab clicks across tab
            // groups. This is handled in onPageSelected and animateIndicator. We avoid altering
            // indicator view during draw calls.
            return;
        }

        final int height = getHeight();
        final int tabCount = getTabGroupChildCount();
        // With no tabs, or a scroll index that is stale after a rebuild, the indicator keeps its
        // previous bounds.
        if (tabCount == 0 || mSelectedScrollIndex >= tabCount) {
            return;
        }

        // Thick colored underline below the selected tab
        View selectedTitle = getTabBarChildAt(mSelectedScrollIndex);
        if (selectedTitle == null) {
            throw new IllegalStateException("title is null");
        }

        int color = mTabColorizer.getIndicatorColor(mSelectedScrollIndex);
        int left, right;

        getTitlePositionInWindow(selectedTitle, mOnDrawTempCoordinates);
        // initial left, right
        left = mOnDrawTempCoordinates[0];
        right = mOnDrawTempCoordinates[1];
        int nextLeft = left;
        int nextRight = right;
        final TabGroup tabGroup = mTabTitleProvider.getTabGroup(mSelectedIndex);

        // The next tab only takes part while the pager is scrolling forward (offset above 0) and
        // the current tab is not the last one.
        boolean nextTabIsValid = mSelectionOffset > 0.f && mSelectedScrollIndex < (tabCount - 1);
        int nextTabIndex = nextTabIsValid ? mSelectedScrollIndex + 1 : -1;

        if (nextTabIsValid) {
            int nextColor = mTabColorizer.getIndicatorColor(nextTabIndex);
            if (color != nextColor) {
                // Weighted toward the next tab by the offset, so the color shifts gradually during
                // the swipe.
                color = blendColors(nextColor, color, mSelectionOffset);
            }

            // blend coords
            View nextTitle = getTabBarChildAt(nextTabIndex);
            if (nextTitle == null) {
                throw new IllegalStateException("next title is null");
            }
            getTitlePositionInWindow(nextTitle, mOnDrawTempCoordinates);
            nextLeft = mOnDrawTempCoordinates[0];
            nextRight = mOnDrawTempCoordinates[1];

            // Moving at or past the selected page, the next tab's group is compared with the
            // selected page's group; when scrolling back, the current scroll tab's group is used.
            int tabIndex = (mSelectedScrollIndex >= mSelectedIndex) ? nextTabIndex : mSelectedScrollIndex;
            TabGroup nextTabGroup = mTabTitleProvider.getTabGroup(tabIndex);
            // Between the left group and the center, the target edges are raised to at least the
            // left group's right edge, so the interpolation never aims at a center tab that has
            // scrolled behind the left group. Between center and right, the current edges are
            // capped at the right group's left edge.
            if ((tabGroup == TabGroup.TAB_GROUP_LEFT &&
                    nextTabGroup == TabGroup.TAB_GROUP_CENTER) ||
                    (tabGroup == TabGroup.TAB_GROUP_CENTER &&
                            nextTabGroup == TabGroup.TAB_GROUP_LEFT)) {
                // For tabs across groups, make sure indicator does not go out of bounds
                nextLeft = Math.max(nextLeft, mTabGroupLeft.getRight());
                nextRight = Math.max(nextRight, mTabGroupLeft.getRight());
            } else if ((tabGroup == TabGroup.TAB_GROUP_RIGHT &&
                    nextTabGroup == TabGroup.TAB_GROUP_CENTER) ||
                    (tabGroup == TabGroup.TAB_GROUP_CENTER &&
                            nextTabGroup == TabGroup.TAB_GROUP_RIGHT)) {
                // For tabs across groups, make sure indicator does not go out of bounds
                left = Math.min(left, mTabGroupRight.getLeft());
                right = Math.min(right, mTabGroupRight.getLeft());
            }

            // Linear interpolation by the offset: with offset 0.25, left 100 and nextLeft 300,
            // left becomes 0.25*300 + 0.75*100 = 150.
            left = (int)(mSelectionOffset * nextLeft + (1.0f - mSelectionOffset) * left);
            right = (int)(mSelectionOffset * nextRight + (1.0f - mSelectionOffset) * right);
        }

        // Uses the same group choice as above; when both groups are the center, the result is
        // clamped so the indicator never overlaps the side groups.
        final int tabIndex = (nextTabIndex == -1 || mSelectedScrollIndex < mSelectedIndex) ?
                mSelectedScrollIndex : nextTabIndex;
        final TabGroup nextTabGroup = mTabTitleProvider.getTabGroup(tabIndex);
        if (tabGroup == TabGroup.TAB_GROUP_CENTER && nextTabGroup == TabGroup.TAB_GROUP_CENTER) {
            // Clamp to ensure current indicator stays entirely in tab central group
            clampCoordinatesInsideCenterView(mOnDrawTempCoordinates, left, right);
            left = mOnDrawTempCoordinates[0];
            right = mOnDrawTempCoordinates[1];
        }

        // Bar view background.
        mIndicatorBackgroundView.layout(0, (int) (height - mSelectedIndicatorThickness), getWidth(), getHeight());
        mIndicatorBackgroundView.setBackgroundColor(mIndicatorBackgroundColor);

        // Thick colored underline below the current selection
        mIndicatorView.layout(left, (int) (height - mSelectedIndicatorThickness), right, height);
        mIndicatorView.setBackgroundColor(color);
    }

    /**
     * Keeps left no smaller than the left group's right edge and right no larger than the right
     * group's left edge, i.e. inside the visible center area.
     */
    private void clampCoordinatesInsideCenterView(int[] coordinates,
                                                  int left, int right) {
        coordinates[0] = Math.max(left, mTabGroupLeft.getRight());
        coordinates[1] = Math.min(right, mTabGroupRight.getLeft());
    }

    /**
     * Calculates the left and right edges of the content of {@code selectedTitle}, excluding its
     * padding, in the coordinates of this layout.
     */
    private void getTitlePositionInWindow(View selectedTitle, int[] coordinates) {
        // When no group holds the view, the coordinates are left untouched, so the caller keeps
        // whatever the array held before.
        View parent = getContainerForTitleView(selectedTitle);
        if (parent == null) {
            Log.warn("No container found for view: " + selectedTitle);
            return;
        }
        int parentLeft = parent.getLeft();

        if (parent == mTabGroupCenterContainer) {
            // Subtracting the scroll offset makes center titles move with the scroll. With
            // container left 120, scrollX 50, title left 200, width 100 and padding 16 on each
            // side, the result is 286 and 354.
            parentLeft -= mTabGroupCenterScrollView.getScrollX();
        }

        coordinates[0] = selectedTitle.getLeft() + parentLeft + selectedTitle.getPaddingLeft();
        coordinates[1] = (selectedTitle.getLeft() + parentLeft + selectedTitle.getWidth()) -
                selectedTitle.getPaddingRight();
    }

    /**
     * Any scroll in the view tree, including the center scroll view, triggers a redraw so the
     * indicator follows scrolled center tabs.
     */
    @Override
    public void onScrollChanged() {
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered here and removed in onDetachedFromWindow, so the observer does not keep a
        // detached layout.
        getViewTreeObserver().addOnScrollChangedListener(this);

        if (mViewPager != null) {
            // Scroll the current tab into view
            scrollToTab(mViewPager.getCurrentItem());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Scrolls the center group only for pages in the center group. When the tab lies partly
     * outside the visible scroll window, it animates scrollX so the tab is centered. With the tab
     * at left 400 and width 100 in a 300px wide scroll view, the target is 400 - 150 + 50 = 300.
     */
    private void scrollToTab(int newPage) {
        if (mTabTitleProvider == null) {
            throw new IllegalStateException("Tab title provider not set");
        }

        // Only the center group's size matters here; an empty center group means there is nothing
        // to scroll.
        int tabCount = mTabGroupCenter.getChildCount();
        TabGroup tabGroup = mTabTitleProvider.getTabGroup(newPage);
        if (tabCount == 0 || newPage < 0 || newPage >= getTabGroupChildCount()
                || tabGroup != TabGroup.TAB_GROUP_CENTER) {
            return;
        }

        View selectedChild = getTabBarChildAt(newPage);
        if (selectedChild != null) {
            // The child's edges are relative to the center LinearLayout, which is the scroll
            // content, so they compare directly with scrollX.
            boolean rightSideHidden = selectedChild.getRight() >
                    mTabGroupCenterScrollView.getScrollX() + mTabGroupCenterScrollView.getWidth();
            boolean leftSideHidden =
                    selectedChild.getLeft() < mTabGroupCenterScrollView.getScrollX();
            boolean scrollIntoView = rightSideHidden || leftSideHidden;

            if (scrollIntoView) {
                int pageRight = selectedChild.getLeft() -
                        mTabGroupCenterScrollView.getWidth() / 2 + selectedChild.getWidth() / 2;
                ObjectAnimator scrollAnimation = ObjectAnimator.ofInt(mTabGroupCenterScrollView,
                        "scrollX", pageRight);
                scrollAnimation.setDuration(SlidingTabLayout.ANIMATION_DURATION);
                scrollAnimation.setInterpolator(new DecelerateInterpolator());
                scrollAnimation.start();
            }
        }
    }

    /**
     * Blends two colors.
     * @param color1 color weighted by {@code ratio}
     * @param color2 color weighted by {@code 1 - ratio}
     * @param ratio blend ratio
     * @return the blended color
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Alpha is not blended; Color.rgb always yields an opaque color. With ratio 0.25, red
        // channels 200 and 0 give 0.25*200 + 0.75*0 = 50.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int)r, (int)g, (int)b);
    }

    /**
     * Animates the indicator from its current laid-out bounds to the new ones, laying it out on
     * every frame. The height is captured once at start, so a resize during the animation is not
     * reflected until onDraw resumes.
     */
    private void animateIndicator(int newLeft, int newRight) {
        final int height = getHeight();
        ValueAnimator indicatorAnimator = new ValueAnimator();
        indicatorAnimator.setValues(
                PropertyValuesHolder.ofInt("left", mIndicatorView.getLeft(), newLeft),
                PropertyValuesHolder.ofInt("right", mIndicatorView.getRight(), newRight));
        indicatorAnimator.addUpdateListener((ValueAnimator updatedAnimation) -> {
            int left = (int)updatedAnimation.getAnimatedValue("left");
            int right = (int)updatedAnimation.getAnimatedValue("right");
            mIndicatorView.layout(left, (int) (height - mSelectedIndicatorThickness),
                    right, height);
        });
        indicatorAnimator.setDuration(SlidingTabLayout.ANIMATION_DURATION);
        indicatorAnimator.setInterpolator(new DecelerateInterpolator());
        indicatorAnimator.start();
    }

    /**
     * Finds the clicked tab's index by walking all title views. The cross-group flag is set before
     * setCurrentItem, because onPageSelected reads it to choose between animating the indicator
     * and scrolling the center group. Tapping the tab of the current page calls the scroll-to-top
     * listener instead of changing pages.
     */
    class TabClickListener implements OnClickListener {
        private TabClickListener() {
        }

        @Override
        public void onClick(View v) {
            Assertions.assertTrue(mTabTitleProvider != null);

            runOnAllTabItemViews((view, index) -> {
                if (v == view) {
                    TabGroup prevTabGroup =
                            mTabTitleProvider.getTabGroup(mSelectedIndex);
                    TabGroup newTabGroup =
                            mTabTitleProvider.getTabGroup(index);
                    mInterGroupTabClick = prevTabGroup != newTabGroup;

                    if (mViewPager.getCurrentItem() != index) {
                        mViewPager.setCurrentItem(index);
                    } else if (mTapToScrollToTopListener != null) {
                        mTapToScrollToTopListener.onTapToScrollToTop();
                    }
                }
            });
        }
    }

    /**
     * Updates this layout's state from pager events and then forwards each event to the external
     * listener, if one is set.
     */
    class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state from onPageScrollStateChanged; it stays at its default until the first state
         * change.
         */
        private int mScrollState;

        private InternalViewPagerListener() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = getTabGroupChildCount();
            // Ignores positions that do not map to a title view, e.g. when the adapter has more
            // pages than titles.
            if (tabCount == 0 || position < 0 || position >= tabCount) {
                return;
            }

            mSelectedScrollIndex = position;
            mSelectionOffset = positionOffset;

            // Titles are restyled here only when no drag or settle is in progress, such as a jump
            // without a swipe; otherwise onPageSelected restyles them.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                refreshTitleColors();
            }

            invalidate();

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            // On idle, the cross-group animation is over, so onDraw may position the indicator
            // again and the center group is scrolled to the selected tab.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                mInterGroupTabClick = false;
                scrollToTab(mSelectedIndex);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // For a cross-group click, the target bounds of the new tab are computed and clamped
            // into the center area if it is a center tab, then animated; otherwise only the center
            // group is scrolled.
            if (mInterGroupTabClick) {
                // Animate the indicator for inter group tab clicks
                View selectedTitle = getTabBarChildAt(position);
                if (selectedTitle == null) {
                    throw new IllegalStateException("selected view is null");
                }

                Assertions.assertTrue(mTabTitleProvider != null);
                TabGroup tabGroup =
                        mTabTitleProvider.getTabGroup(position);

                int[] coordinates = new int[2];
                getTitlePositionInWindow(selectedTitle, coordinates);
                if (tabGroup == TabGroup.TAB_GROUP_CENTER) {
                    clampCoordinatesInsideCenterView(coordinates,
                            coordinates[0], coordinates[1]);
                }

                animateIndicator(coordinates[0], coordinates[1]);
            } else {
                // Scroll to position if needed
                scrollToTab(position);
            }

            // Updated only after the branch above, so the title styles switch right away while
            // drawing uses the new selection from now on.
            mSelectedIndex = position;
            refreshTitleColors();

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }
}
