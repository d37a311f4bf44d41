package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView

class NewsListLayoutManager(context: Context, private val layouter: NewsListColumnLayouter) :
    GridLayoutManager(context, 1) {

    // the span count is taken from the layouter on every layout pass
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        // Set before super so this pass uses the layouter's current count. The 1 passed to the
        // constructor is only a placeholder.
        spanCount = layouter.spanCount
        super.onLayoutChildren(recycler, state)
    }
}
