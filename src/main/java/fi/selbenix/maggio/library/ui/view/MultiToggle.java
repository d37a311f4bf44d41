/*
 * Shows a LinearLayout of transparent, equally weighted buttons with dividers between them, and
 * draws a thin bar under the selected one. setToggleButtons builds the buttons from titles. A
 * click, or setSelected, updates the selected index, calls the listener only when the index
 * changes, and redraws. onDraw sizes the bar from the selected title's measured text width plus
 * padding and centres it under that button.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import fi.selbenix.maggio.library.R;
import fi.selbenix.richiekit.Helpers;

import java.util.ArrayList;
import java.util.List;

public class MultiToggle extends LinearLayout implements View.OnClickListener {

    public interface SelectionListener {

        void onSelectionChanged(int position);
    }

    private static final int TITLES_TEXT_COLOR = 0xFF595959;

    /**
     * Used both as the buttons' text size and as the Paint text size when measuring the selected
     * title in onDraw.
     */
    private static final float TITLES_TEXT_SIZE = 16f;

    /**
     * The bar height and side padding are in dp and are multiplied by the display density in
     * onDraw.
     */
    private static final float SELECTED_INDICATOR_HEIGHT = 1f;

    private static final float SELECTED_INDICATOR_PADDING = 18f;

    private static final int SELECTED_INDICATOR_DEFAULT_COLOR = 0xFF595959;

    private static final float DIVIDER_PADDING = 14f;

    private final Paint mSelectedIndicatorPaint;

    private final List<Button> mButtons = new ArrayList<>();

    /**
     * Starts at 0, so the first button is underlined before any click. It is not reset when the
     * buttons are replaced.
     */
    private int mSelected = 0;

    private SelectionListener mSelectionListener;

    public MultiToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelectedIndicatorPaint = new Paint();
        mSelectedIndicatorPaint.setColor(SELECTED_INDICATOR_DEFAULT_COLOR);
        // Dividers appear only between buttons, never before the first or after the last.
        setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(
            ContextCompat.getDrawable(getContext(), R.drawable.m_multi_toggle_separator));
        setDividerPadding(Math.round(getResources().getDisplayMetrics().density * DIVIDER_PADDING));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn before any buttons exist, or when the selected index is past the end of
        // a shorter button list.
        if (mSelected >= mButtons.size()) {
            return;
        }

        Button button = mButtons.get(mSelected);

        // The title is measured at the raw text size and then scaled by density to approximate its
        // width on screen.
        mSelectedIndicatorPaint.setTextSize(TITLES_TEXT_SIZE);

        // Example: a title that measures 40 at density 2 gives round(80) + 18·2·2 = 152px.
        final float contentWidth = Math.round(
            mSelectedIndicatorPaint.measureText(button.getText().toString())
            * getResources().getDisplayMetrics().density)
                                   + SELECTED_INDICATOR_PADDING
                                     * getResources().getDisplayMetrics().density * 2;
        // This value is the offset from the button's left edge that centres the bar under the
        // button, not the bar's width.
        final float indicatorWidth = (button.getWidth() - contentWidth) / 2;
        final float indicatorLeft = button.getLeft() + indicatorWidth;
        final float indicatorHeight = SELECTED_INDICATOR_HEIGHT
                                      * getResources().getDisplayMetrics().density;

        // The bar runs along the bottom edge of this view, under the selected button.
        canvas.drawRect(indicatorLeft, getHeight() - indicatorHeight, indicatorLeft + contentWidth,
                        getHeight(), mSelectedIndicatorPaint);
    }

    @Override
    public void onClick(View v) {
        // Only the clicked button, and only when it is not already selected, changes the
        // selection. A view that is not one of the buttons changes nothing, but the view still
        // redraws.
        for (int i = 0; i < mButtons.size(); i++) {
            Button btn = mButtons.get(i);

            boolean select = btn == v;

            // Don't re-select already selected button
            if (select && mSelected != i) {
                mSelected = i;

                // Notify listeners only when the selection changes
                if (mSelectionListener != null) {
                    mSelectionListener.onSelectionChanged(i);
                }
            }
        }

        invalidate();
    }

    public void setToggleButtons(String... titles) {
        // Old buttons are removed from their parent before new ones are built. An empty title list
        // throws only after that removal.
        if (mButtons.size() > 0) {
            ViewGroup parent = (ViewGroup) mButtons.get(0).getParent();
            for (Button btn : mButtons) {
                parent.removeView(btn);
            }
            mButtons.clear();
        }

        if (titles.length == 0) {
            throw new IllegalStateException("Title list cannot be empty.");
        }

        for (String title : titles) {
            Button button = new Button(getContext());
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextColor(TITLES_TEXT_COLOR);
            button.setTextSize(TITLES_TEXT_SIZE);

            // Each button gets a weight of 1/n, so n buttons share the row's spare width equally.
            LayoutParams params =
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                 1f / titles.length);
            params.gravity = Gravity.CENTER;
            button.setLayoutParams(params);

            button.setText(title);
            button.setOnClickListener(this);
            // Each button is at least 150dp wide, whatever its share of the weight.
            button.setMinimumWidth((int) Helpers.convertDpToPixels(getContext(), 150f));
            addView(button);
            mButtons.add(button);
        }

        invalidate();
    }

    public void setSelectedIndicatorColor(int color) {
        mSelectedIndicatorPaint.setColor(color);
        invalidate();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    /**
     * An out-of-range position is ignored. A valid one goes through onClick, so the listener fires
     * only when the selection actually changes.
     */
    public void setSelected(int position) {
        if (position >= 0 && position < mButtons.size()) {
            onClick(mButtons.get(position));
        }
    }

}
