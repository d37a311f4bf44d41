/*
 * Adds spacing and separators to a news RecyclerView grid by asking a NewsListColumnLayouter.
 * getItemOffsets gets each cell's margins from the layouter, based on the cell's view type and its
 * neighbours' types. onDrawOver draws the separator drawable under each cell whose own type and
 * next two types the layouter says need one. The decoration holds no state beyond the layouter and
 * drawable it is built with.
 */
package fi.selbenix.maggio.library.news.layouts

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View

import fi.selbenix.maggio.library.news.NewsListAdapter

internal class NewsListSpacingItemDecoration(private val layouter: NewsListColumnLayouter,
                                             private val separatorDrawable: Drawable) :
        RecyclerView.ItemDecoration() {

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // Drawing happens after the children, so separators sit on top of cell content. Each
        // visible child is judged by its own view type and those of the two adapter items after
        // it.
        for (i in 0..parent.childCount) {
            val child = parent.getChildAt(i) ?: continue
            val adapterPosition = parent.getChildAdapterPosition(child)
            val adapter = parent.adapter ?: continue

            /*  Paint a bottom separator depending on the current cell and its neighbors */
            val currentViewType = adapter.getItemViewType(adapterPosition)
            val nextViewType = adapter.getItemViewType(adapterPosition + 1)
            val viewTypeAfterNext = adapter.getItemViewType(adapterPosition + 2)
            val needsBottomDivider = layouter.viewTypeNeedsBottomDivider(currentViewType,
                    nextViewType, viewTypeAfterNext)
            if (needsBottomDivider) {
                val left = child.left
                val right = child.right
                val bottom = child.bottom
                // The separator fills the strip just below the child, as tall as the drawable's
                // intrinsic height. For example, a child ending at 300 with a 2-pixel drawable
                // gets vertical bounds 300 to 302.
                val top = bottom + separatorDrawable.intrinsicHeight
                separatorDrawable.setBounds(left, bottom, right, top)
                separatorDrawable.draw(c)
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                                state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        val adapter = parent.adapter ?: return
        val viewAdapterPosition = parent.getChildAdapterPosition(view)

        val previousViewType = adapter.getItemViewType(viewAdapterPosition - 1)
        val viewType = adapter.getItemViewType(viewAdapterPosition)
        val nextViewType = adapter.getItemViewType(viewAdapterPosition + 1)

        // The int view type is used as an index into NewsListAdapter.ViewType.values(), so adapter
        // view types must match the enum's ordinals.
        val margins = layouter.getCellMargins(view, NewsListAdapter.ViewType.values()[viewType],
                previousViewType, nextViewType)
        outRect.left = margins.left
        outRect.top = margins.top
        outRect.right = margins.right
        outRect.bottom = margins.bottom
    }
}
