/*
 * Lays out the news list as a single column. There is one span, every cell spans 1, view types are
 * chosen from the article style alone, sections keep their order and no article gets a placeholder
 * image. Width matters only in getCellMargins, and it can be turned into padding with the
 * paddingInPixels helper.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import android.graphics.Rect
import android.view.View
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.richiekit.Helpers

class NewsListSingleColumnLayouter(
    private val context: Context,
    private val availableWidth: () -> Int,
    private val newsListDisplayConfiguration: NewsListDisplayConfiguration
) : NewsListColumnLayouter {

    override val spanCount: Int
        get() = 1

    override fun getSpanSizeForViewType(viewType: Int): Int {
        return 1
    }

    override fun viewTypeNeedsBottomDivider(viewType: Int, nextType: Int, typeAfterNext: Int): Boolean {
        // Every small list item that another one follows gets a bottom divider, whatever comes
        // after that.
        return (viewType == NewsListAdapter.ViewType.SMALL_LIST.ordinal &&
                nextType == NewsListAdapter.ViewType.SMALL_LIST.ordinal)
    }

    /**
     * Cells that are not full width, on a width below 600, get equal padding on both sides. All
     * other cells, including non-full-width ones at 600 or more, get only bottom spacing.
     */
    override fun getCellMargins(cellView: View, viewType: ViewType, index: Int, numItems: Int): Rect {
        if (!isFullWidthCellViewType(viewType) &&
            availableWidth() < MAX_WIDTH_DP
        ) {
            // If width available is small, add horizontal padding to the cell
            val padding = horizontalPadding()
            return Rect(padding, 0, padding, 0)
        } else {
            val additionalSpacingY = additionalSpacingBetweenViewGroups(viewType.ordinal, index, numItems, context)
            return Rect(0, 0, 0, additionalSpacingY)
        }
    }

    override fun horizontalPadding(): Int {
        // A fixed dimension resource truncated to Int, independent of the available width.
        return context.resources.getDimension(
            R.dimen.m_list_news_horizontal_margin
        ).toInt()
    }

    override fun getViewTypeForArticle(article: NewsArticle): NewsListAdapter.ViewType {
        when (article.listLayoutStyleType) {
            // An image URL that is null or empty gives the text-only type.
            NewsListCellLayoutStyle.BIG -> return if (article.headlineImageUrl.isNullOrEmpty()) NewsListAdapter.ViewType.BIG_TEXT_ONLY else NewsListAdapter.ViewType.TOP_IMAGE

            NewsListCellLayoutStyle.FEATURED -> return NewsListAdapter.ViewType.TOP_IMAGE_OVERLAY

            NewsListCellLayoutStyle.SMALL_SQUARE_IMAGE -> return NewsListAdapter.ViewType.SMALL_RIGHT_IMAGE

            NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> return NewsListAdapter.ViewType.SMALL_LIST
            else -> {}
        }
        // Unmatched styles, including SMALL, fall through to SMALL_TOP_IMAGE.
        return NewsListAdapter.ViewType.SMALL_TOP_IMAGE
    }

    override fun createListItems(list: List<NewsItem>, categoryTitle: String?): List<NewsListAdapter.NewsListItem> {
        // The identity transform leaves each section's order as given, unlike the multi-column
        // rearranging.
        return createListItems(list, categoryTitle, newsListDisplayConfiguration.showSectionTitles, { it })
    }


    override fun articleIsSuitableForPlaceholderImage(article: NewsArticle): Boolean {
        // No article is ever marked suitable for a placeholder image in this layout.
        return false
    }

    companion object {
        /**
         * If the view width is over this, use horizontal padding to constrain the width.
         */
        const val MAX_WIDTH_DP: Int = 600

        /**
         * Get the horizontal padding for the list
         *
         * @param availableWidthPixels the width available to layout.
         * @return the number of pixels that needed to prevent the list filling an excessively large view
         */
        fun paddingInPixels(context: Context, availableWidthPixels: Int): Int {
            // If the width converted through Helpers.convertPixelsToDp exceeds 600, this returns
            // 15% of the pixel width (1200 px gives 180). Otherwise it returns 0.
            val availableWidthDp = Helpers.convertPixelsToDp(
                context, availableWidthPixels
                    .toFloat()
            )
            if (availableWidthDp > MAX_WIDTH_DP) {
                return (availableWidthPixels * 0.15f).toInt()
            } else {
                return 0
            }
        }
    }

}
