/*
 * Gives each grid position a span count that the layouter picks from the adapter's view type at
 * that position, so some cells can cover several columns.
 */
package fi.selbenix.maggio.library.news.layouts

import android.support.v7.widget.GridLayoutManager

import fi.selbenix.maggio.library.news.NewsListAdapter

internal class NewsListSpanSizeLookup(private val newsListAdapter: NewsListAdapter,
                                      private val layouter: NewsListColumnLayouter) :
        GridLayoutManager.SpanSizeLookup() {
    init {
        isSpanIndexCacheEnabled = true
    }

    override fun getSpanSize(position: Int) =
            layouter.getSpanSizeForViewType(newsListAdapter.getItemViewType(position))
}
