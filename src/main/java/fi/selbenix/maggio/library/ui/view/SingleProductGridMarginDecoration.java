/*
 * Gives each RecyclerView item right and bottom offsets equal to the grid spacing dimension, so
 * neighbouring items are one spacing apart.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import fi.selbenix.maggio.library.R;

public class SingleProductGridMarginDecoration extends RecyclerView.ItemDecoration {

    private Context mContext;

    public SingleProductGridMarginDecoration(Context context) {
        super();
        mContext = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        final int margin =
                mContext.getResources().getDimensionPixelSize(R.dimen.m_recycler_grid_view_spacing);

        // There is no left or top offset. The last column and the last row therefore also get
        // trailing space.
        outRect.set(0, 0, margin, margin);
    }

}
