/*
 * Lays out a news list in a grid of one or two columns, depending on the current width. It picks a
 * view type, a span size, margins and dividers for each cell, and it reorders small articles
 * within each section before list items are built. Width is read fresh from the availableWidth
 * lambda on every call, so no result is cached and each one follows the latest width.
 * createListItems passes rearrangeArticlesInSection as the per-section transform, which runs
 * transpose, grouping and swapping in that order.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.view.View
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsItemSection
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.richiekit.Helpers
import kotlin.math.floor

class NewsListMultiColumnLayouter(
    private val context: Context,
    private val availableWidth: () -> Int,
    private val newsListDisplayConfiguration: NewsListDisplayConfiguration
) : NewsListColumnLayouter {
    /**
     * A bottom divider is needed only when the current cell and the two after it are all small
     * list items.
     */
    override fun viewTypeNeedsBottomDivider(viewType: Int, nextType: Int, typeAfterNext: Int): Boolean {
        // Unlike the single-column layouter, the cell after the next, the one below in two
        // columns, must also be a small list item, so the last row of a run gets no divider.
        return viewType == NewsListAdapter.ViewType.SMALL_LIST.ordinal &&
                nextType == NewsListAdapter.ViewType.SMALL_LIST.ordinal &&
                typeAfterNext == NewsListAdapter.ViewType.SMALL_LIST.ordinal
    }

    /**
     * Full-width cells get only bottom spacing. Other cells get the outer padding on one side and
     * half the gutter on the other, chosen by their span index. The cell's layout params must be
     * GridLayoutManager.LayoutParams, or the cast throws.
     */
    override fun getCellMargins(cellView: View, viewType: ViewType, index: Int, numItems: Int): Rect {
        val layoutParams = cellView.getLayoutParams() as GridLayoutManager.LayoutParams
        if (isFullWidthCellViewType(viewType)) {
            val additionalSpacingY = additionalSpacingBetweenViewGroups(viewType.ordinal, index, numItems, context)
            return Rect(0, 0, 0, additionalSpacingY)
        } else {
            val padding = horizontalPadding()
            val gutterWidthHalf = gutterWidth() / 2
            // Half the gutter before conversion, for example 32 / 2 = 16 when the layout is not
            // compact.
            val gutterHalfPixels = Helpers.convertDpToPixels(context, gutterWidthHalf).toInt()
            when (layoutParams.spanIndex) {
                0 -> {
                    return Rect(padding, 0, gutterHalfPixels, 0)
                }
                1 -> {
                    return Rect(gutterHalfPixels, 0, padding, 0)
                }
                else -> return Rect()
            }
        }
    }

    /**
     * The padding centres a column of at most CELL_WIDTH_MAX. When not compact the gutter is 32,
     * so the threshold is 840 + 64 = 904: a width of 1000 gives (1000 - 840) / 2 = 80, and a width
     * of 800 gives 32. The value goes through Helpers.convertDpToPixels before being truncated to
     * Int.
     */
    override fun horizontalPadding(): Int {
        val padding: Float
        val gutterWidth = gutterWidth()
        val availableWidth = availableWidth().toFloat()
        if (availableWidth <= CELL_WIDTH_MAX + 2 * gutterWidth) {
            padding = gutterWidth
        } else {
            padding = (availableWidth - CELL_WIDTH_MAX) / 2
        }
        return Helpers.convertDpToPixels(context, padding).toInt()
    }

    /**
     * A BIG article with a null or empty image URL is text only. On superwide screens (over 900),
     * a long or null title gets the reduced-width top image, and any other title gets the
     * right-half image. Narrower screens use TOP_IMAGE.
     */
    override fun getViewTypeForArticle(article: NewsArticle): NewsListAdapter.ViewType {
        when (article.listLayoutStyleType) {
            NewsListCellLayoutStyle.BIG -> {
                if (article.headlineImageUrl.isNullOrEmpty()) {
                    return NewsListAdapter.ViewType.BIG_TEXT_ONLY
                } else {
                    return if (this.isSuperwide && this.titleRequiresSingleColumn(article.title))
                        NewsListAdapter.ViewType.TOP_IMAGE_REDUCED_WIDTH
                    else if (this.isSuperwide)
                        NewsListAdapter.ViewType.BIG_RIGHT_HALF_IMAGE
                    else
                        NewsListAdapter.ViewType.TOP_IMAGE
                }
            }

            NewsListCellLayoutStyle.FEATURED -> {
                if (this.isCompact) {
                    return NewsListAdapter.ViewType.TOP_IMAGE_OVERLAY
                } else {
                    return NewsListAdapter.ViewType.RIGHT_IMAGE_OVERLAY
                }
            }

            NewsListCellLayoutStyle.SMALL -> return NewsListAdapter.ViewType.SMALL_TOP_IMAGE

            NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> return NewsListAdapter.ViewType.SMALL_LIST
            else -> {}
        }
        // Styles not matched above fall through to TOP_IMAGE.
        return NewsListAdapter.ViewType.TOP_IMAGE
    }

    /**
     * A width of 320 or less collapses the grid to a single column.
     */
    override val spanCount: Int
        get() = if (isSuperCompact) 1 else 2

    override fun getSpanSizeForViewType(viewType: Int): Int {
        try {
            // An index outside the ViewType range throws, and the exception is swallowed, so the
            // cell falls back to a span of 1.
            val realViewType = ViewType.values()[viewType]
            if (isFullWidthCellViewType(realViewType)) {
                return this.spanCount
            }
        } catch (e: Exception) {
        }

        return 1
    }

    override fun createListItems(list: List<NewsItem>, categoryTitle: String?): List<NewsListAdapter.NewsListItem> {
        // Each section passes through the rearranging transform before list items are built.
        return createListItems(list, categoryTitle, newsListDisplayConfiguration.showSectionTitles) { section: NewsItemSection ->
            rearrangeArticlesInSection(section)
        }
    }

    override fun articleIsSuitableForPlaceholderImage(article: NewsArticle): Boolean {
        // Only SMALL-style articles qualify, and SMALL_GROUP_ITEM articles do not.
        return article.listLayoutStyleType === NewsListCellLayoutStyle.SMALL
    }

    private fun titleRequiresSingleColumn(title: String?): Boolean {
        // A null title counts as requiring a single column, as does any title longer than 50
        // characters (51 returns true, 50 returns false).
        return title?.let { it.length > 50 } ?: true
    }

    private fun gutterWidth(): Float {
        // The gutter is 20 when compact (width 500 or less) and 32 otherwise. Callers convert it
        // with Helpers.convertDpToPixels.
        return floor(if (this.isCompact) 20f else 32f)
    }
    /**
     * These rearrangements attempt to keep the small articles organised in neat pairs and to
     * prefer an image on the leftmost item of a pair.
     */
    private fun rearrangeArticlesInSection(section: NewsItemSection): NewsItemSection {
        // Works on a copy, so the section's own list is not changed.
        var items: MutableList<NewsItem> = section.items.toMutableList()

        // Transposing must come first, because the in-place grouping and swapping then act on the
        // transposed order.
        items = transposeArticlesInItemsList(items).toMutableList()
        groupSimilarSmallArticlesToBeAdjacent(items)
        swapSmallArticlesIfLeftmostCanHaveImage(items)

        return NewsItemSection(section.title, items)
    }

    private fun transposeArticlesInItemsList(items: List<NewsItem>): List<NewsItem> {
        return transposeArticlesOfTypeInItemsList(items, NewsListCellLayoutStyle.SMALL_GROUP_ITEM)
    }

    /**
     * Runs of consecutive articles with the given style are collected and transposed as a unit,
     * and an article of another style flushes the run. A non-article item is appended right away
     * without ending the run, so it lands before that run's transposed articles.
     */
    private fun transposeArticlesOfTypeInItemsList(items: List<NewsItem>, type: NewsListCellLayoutStyle): List<NewsItem> {
        val articles: MutableList<NewsItem> = ArrayList()
        val currentlyTransposableArticles: MutableList<NewsArticle> = ArrayList()

        for (i in items.indices) {
            val item = items[i]
            if (item.itemType === NewsItem.NewsItemType.ARTICLE) {
                val article = item as NewsArticle
                if (article.listLayoutStyleType !== type) {
                    articles.addAll(transpose(currentlyTransposableArticles))
                    currentlyTransposableArticles.clear()
                    articles.add(article)
                } else {
                    currentlyTransposableArticles.add(article)
                }
            } else {
                articles.add(item)
            }
        }

        // Flushes a run still open at the end of the list.
        articles.addAll(transpose(currentlyTransposableArticles))
        return articles
    }

    /**
     * Reorders a run so that a two-column grid filled row by row reads down each column. For
     * [A,B,C,D,E], halfCount is 3, left is [A,B,C] and right is [D,E], giving A,D,B,E,C, which
     * shows rows A D, B E, C. An empty list returns empty.
     */
    private fun transpose(articles: List<NewsArticle>): List<NewsArticle> {
        val halfCount = articles.size / 2 + (articles.size % 2)

        val transposedArticles: MutableList<NewsArticle> = ArrayList()
        val leftSide = articles.subList(0, halfCount)
        val rightSide = articles.subList(halfCount, articles.size)
        var i = 0
        while (i < minOf(leftSide.size, rightSide.size)) {
            transposedArticles.add(leftSide[i])
            transposedArticles.add(rightSide[i])
            ++i
        }
        // halfCount rounds up, so the left side holds at most one extra article.
        if (i < leftSide.size) {
            transposedArticles.add(leftSide[i])
        }

        return transposedArticles
    }

    /**
     * Check that both articles of each pair of small articles either have an image or have no
     * image. If not, try to move a pairable article from one of the next two positions next to
     * the first one.
     *
     *
     * This will sometimes produce suboptimal results.
     */
    private fun groupSimilarSmallArticlesToBeAdjacent(items: MutableList<NewsItem>) {
        var i = 0
        // The bound keeps i + 2 in range. With fewer than three items nothing is changed.
        while (i < items.size - 2) {
            val a = items[i]
            if (a !is NewsArticle) {
                ++i
                continue
            }
            val article = a as NewsArticle

            // Only SMALL articles start a pair, so SMALL_GROUP_ITEM runs are left alone.
            if (article.listLayoutStyleType !== NewsListCellLayoutStyle.SMALL) {
                ++i
                continue
            }
            val b = items[i + 1]
            if (b !is NewsArticle) {
                ++i
                continue
            }
            val articleB = b as NewsArticle

            if (articleB.listLayoutStyleType !== NewsListCellLayoutStyle.SMALL) {
                ++i
                continue
            }
            if (articlesArePairable(article, articleB)) {
                ++i
                continue
            }
            if (i < items.size - 2) {
                val c = items[i + 2]
                // A third item that is not a SMALL article ends the search at this position, so
                // the fourth is not tried.
                if (c !is NewsArticle) {
                    ++i
                    continue
                }
                val articleC = c as NewsArticle

                if (articleC.listLayoutStyleType !== NewsListCellLayoutStyle.SMALL) {
                    ++i
                    continue
                }
                if (articlesArePairable(article, articleC)) {
                    // Swaps the second and third items so the pairable one sits next to the first.
                    // For example, [A(img), B(none), C(img)] becomes A, C, B.
                    items[i + 1] = c
                    items[i + 2] = b
                    i += 2
                    continue
                }
            }

            // This guard keeps i + 3 in range.
            if (i < items.size - 3) {
                val d = items[i + 3]
                if (d !is NewsArticle) {
                    ++i
                    continue
                }
                val articleD = d as NewsArticle

                if (articleD.listLayoutStyleType !== NewsListCellLayoutStyle.SMALL) {
                    ++i
                    continue
                }
                if (articlesArePairable(article, articleD)) {
                    val c = items[i + 2]
                    // Rotates the second, third and fourth items so that the fourth follows the
                    // first. For example, [A(img), B, C, D(img)] becomes A, D, B, C.
                    items[i + 1] = d
                    items[i + 2] = b
                    items[i + 3] = c
                    i += 2
                }
            }
            ++i
        }
    }

    /**
     * If two adjacent small articles are not pairable and only the right one has an image,
     * swap them so that the image is on the left.
     */
    private fun swapSmallArticlesIfLeftmostCanHaveImage(items: MutableList<NewsItem>) {
        // The bound keeps i + 1 in range.
        var i = 0
        while (i < items.size - 1) {
            val a = items[i]
            if (a !is NewsArticle){
                ++i
                continue
            }
            val article = a as NewsArticle

            if (article.listLayoutStyleType !== NewsListCellLayoutStyle.SMALL){
                ++i
                continue
            }

            val b = items[i + 1]
            if (b !is NewsArticle){
                ++i
                continue
            }
            val articleB = b as NewsArticle

            if (articleB.listLayoutStyleType !== NewsListCellLayoutStyle.SMALL) {
                ++i
                continue
            }

            if (articlesArePairable(article, articleB)) {
                // A pair that already matches is kept and skipped as a unit.
                i += 2
                continue
            }

            // Image presence here, as in articlesArePairable, is judged only by null, so an empty
            // URL counts as an image.
            if (article.headlineImageUrl == null && articleB.headlineImageUrl != null) {
                items[i] = b
                items[i + 1] = a
                // After a swap, this and the ++i below skip both articles of the pair.
                ++i
            }
            ++i
        }
    }

    /**
     * Two articles are pairable when both are SMALL and both have a non-null image URL or both
     * have none.
     */
    private fun articlesArePairable(article: NewsArticle, otherArticle: NewsArticle): Boolean {
        val sameImageStatus = (article.headlineImageUrl != null) == (otherArticle.headlineImageUrl != null)
        val bothAreSmall = article.listLayoutStyleType === NewsListCellLayoutStyle.SMALL &&
                otherArticle.listLayoutStyleType === NewsListCellLayoutStyle.SMALL
        return sameImageStatus && bothAreSmall
    }

    private val isSuperwide: Boolean
        get() = this.availableWidth() > SUPERWIDE_WIDTH

    /**
     * Narrow viewports get a narrower gutter and featured articles with the image on top.
     */
    private val isCompact: Boolean
        get() = this.availableWidth() <= COMPACT_WIDTH

    private val isSuperCompact: Boolean
        get() = this.availableWidth() <= SUPER_COMPACT_WIDTH

    /**
     * These thresholds are in the same units as the availableWidth lambda's value.
     */
    companion object {
        private val CELL_WIDTH_MAX = 840
        private val SUPERWIDE_WIDTH = 900
        private val COMPACT_WIDTH = 500
        private val SUPER_COMPACT_WIDTH = 320
    }
}
