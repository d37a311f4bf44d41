package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A GridLayoutManager that ensures there's at least two items on one row
 * and adds more columns if space allows.
 */
public class DynamicColumnsGridLayoutManager extends GridLayoutManager {
    private static final int MIN_NUM_COLUMNS = 2;

    private int mMaxColumnWidth = 0;

    public DynamicColumnsGridLayoutManager(Context context) {
        super(context, MIN_NUM_COLUMNS);
    }

    /**
     * Size of the widest column possible, or 0 for unlimited.
     */
    public void setMaxColumnWidth(int maxColumnWidth) {
        mMaxColumnWidth = maxColumnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The span count must be updated before super lays out the children, so the new count
        // applies to this pass.
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }

    /**
     * A max width of 0 always gives two columns. Otherwise the column count is rounded up so no
     * column is wider than the max. For example, 1000px / 300px = 3.33, which gives 4 columns of
     * 250px. A width of 0 before measuring falls back to the 2-column minimum.
     */
    private void updateSpanCount() {
        if (mMaxColumnWidth == 0) {
            setSpanCount(2);
        }
        else {
            setSpanCount(Math.max(MIN_NUM_COLUMNS, (int) Math.ceil((float) getWidth() / mMaxColumnWidth)));
        }
    }
}
