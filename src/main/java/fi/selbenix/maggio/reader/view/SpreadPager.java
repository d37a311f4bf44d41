/*
 * ViewPager that asks a SpreadView child directly whether it can still scroll, so a spread that
 * can pan keeps the horizontal drag instead of the pager changing page.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SpreadPager extends ViewPager {

    public SpreadPager(Context context) {
        super(context);
    }

    public SpreadPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof SpreadView) {
            // The direction is the negated drag delta: a finger moving left (negative dx) asks
            // whether the spread can scroll toward its right edge.
            return v.canScrollHorizontally(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
