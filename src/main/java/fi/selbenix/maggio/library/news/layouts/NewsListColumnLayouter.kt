package fi.selbenix.maggio.library.news.layouts

import android.graphics.Rect
import android.view.View

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter

/**
 * Defines layout styles for news list display
 */
interface NewsListColumnLayouter {
    /**
     * NewsListLayoutManager reads this on every layout pass, so a changed value takes effect on
     * the next layout.
     */
    val spanCount: Int
    fun getSpanSizeForViewType(viewType: Int): Int
    fun getViewTypeForArticle(article: NewsArticle): NewsListAdapter.ViewType
    fun horizontalPadding(): Int
    fun getCellMargins(view: View, viewType: NewsListAdapter.ViewType, cellIndex: Int, itemCount: Int): Rect
    /**
     * Decides whether the cell of viewType gets a divider, given the view types of the two cells
     * that follow it.
     */
    fun viewTypeNeedsBottomDivider(viewType: Int, nextViewType: Int, viewTypeAfterNext: Int): Boolean
    fun createListItems(items: List<NewsItem>, title: String?): List<NewsListAdapter.NewsListItem>
    fun articleIsSuitableForPlaceholderImage(article: NewsArticle): Boolean
}
