/*
 * Computes the pixel size that a news article's front image takes up in a tab. The two public
 * entry points pick a screen width and pass it, with the article, to a shared path. That path
 * chooses a layout type from the tab configuration and then sizes the image. The latest-issues and
 * embedded layouts get a fixed 150dp-wide box with a 4:3 shape. The full-page layout builds a
 * single- or multi-column layouter for that width, asks it for the article's view type and derives
 * the size from it. View types with no image branch get a zero size.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.layouts.NewsListMultiColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSingleColumnLayouter
import fi.selbenix.maggio.library.news.layouts.shouldUseSingleColumnLayout
import fi.selbenix.maggio.library.ui.displaySize
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.IntSize
import kotlin.math.max

/**
 * Calculates the sizes of news article front images for the tab's layout,
 * following the sizing of [NewsListSingleColumnLayouter] and [NewsListMultiColumnLayouter].
 */
class NewsFeedFrontImagesSizeCalculator(
    private val context: Context,
    private val tabConfiguration: TabConfiguration
) {

    /**
     * Chosen by layoutType() from the tab configuration alone, never from the article.
     */
    enum class LayoutType {
        LATEST_ISSUES_PAGE,
        EMBEDDED,
        FULL_PAGE
    }

    /**
     * Takes view.width in portrait and view.height in any other orientation, then sizes for that
     * width.
     */
    fun currentSizeForFrontImage(article: NewsArticle): IntSize {
        val view = displaySize(context)
        val screenWidth =
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                view.width
            } else {
                view.height
            }
        return sizeForScreenWidth(article, screenWidth)
    }

    /**
     * For example, a 1080 by 2340 display is sized for 2340 in both orientations.
     */
    fun maxSizeForFrontImage(article: NewsArticle): IntSize {
        val view = displaySize(context)

        // as we don't know what the current orientation is, we should pick
        // the biggest value and calculate from there
        val currentMaxWidth = max(view.width, view.height)
        return sizeForScreenWidth(article, currentMaxWidth)
    }

    private fun sizeForScreenWidth(
        article: NewsArticle,
        widthInPixels: Int
    ): IntSize {
        // The layout type is recomputed on every call; only FULL_PAGE uses the article and the
        // width.
        return when (layoutType()) {
            LayoutType.LATEST_ISSUES_PAGE -> sizeForLatestIssuePageLayout()
            LayoutType.EMBEDDED -> sizeForEmbeddedLayout()
            LayoutType.FULL_PAGE -> sizeForFullPageLayout(article, widthInPixels)
        }
    }

    private fun sizeForLatestIssuePageLayout(): IntSize {
        val imageWidth = Helpers.convertDpToPixels(context, 150f)
        // The 0.75 factor gives a 4:3 box; if the conversion yields 300 px, the height is 225 px.
        val imageHeight = imageWidth * 0.75f
        return IntSize(imageWidth.toInt(), imageHeight.toInt())
    }

    private fun sizeForEmbeddedLayout(): IntSize {
        val imageWidth = Helpers.convertDpToPixels(context, 150f)
        val imageHeight = imageWidth * 0.75f
        return IntSize(imageWidth.toInt(), imageHeight.toInt())
    }


    private fun sizeForFullPageLayout(
        article: NewsArticle,
        widthInPixels: Int
    ): IntSize {
        val listConfig = tabConfiguration.newsFeedConfig.listConfiguration?.listDisplayConfig
        // Throws IllegalStateException when either configuration level is null, and this is
        // reached only for full-page tabs.
        checkNotNull(listConfig) { "no news list configuration" }

        val useSingleColumnLayout = shouldUseSingleColumnLayout(context, listConfig)
        return if (useSingleColumnLayout) {
            sizeForSingleColumnFullPageLayout(article, widthInPixels, listConfig)
        } else {
            sizeForMultiColumnFullPageLayout(article, widthInPixels, listConfig)
        }
    }

    private fun sizeForSingleColumnFullPageLayout(
        article: NewsArticle,
        widthInPixels: Int,
        newsListDisplayConfig: NewsListDisplayConfiguration
    ): IntSize {
        // The dp width is handed to the layouter through a lambda, so it picks view types for this
        // width rather than for whatever the screen currently shows.
        val screenWidthDp = Helpers.convertPixelsToDp(context, widthInPixels.toFloat()).toInt()
        // The padding is doubled to cover both sides, and the image fills the remaining width.
        val paddingInPixels =
            NewsListSingleColumnLayouter.paddingInPixels(context, widthInPixels) * 2
        val imageWidth = (widthInPixels - paddingInPixels)

        val provider = NewsListSingleColumnLayouter(
            context = context, { screenWidthDp }, newsListDisplayConfig
        )

        val viewType = provider.getViewTypeForArticle(article)

        return when (viewType) {
            NewsListAdapter.ViewType.TOP_IMAGE -> {
                // Divides by 1.78 for a roughly 16:9 shape; a 1000 px image width gives 1000 /
                // 1.78 = 561.8, truncated to 561.
                val imageHeightForView = imageWidth / 1.78
                IntSize(imageWidth, imageHeightForView.toInt())
            }

            NewsListAdapter.ViewType.SMALL_TOP_IMAGE -> {
                val imageHeightForView = imageWidth / 1.78
                IntSize(imageWidth, imageHeightForView.toInt())
            }

            NewsListAdapter.ViewType.SMALL_RIGHT_IMAGE -> {
                val currentImageSizeWidthPx =
                    context.resources.getDimensionPixelSize(R.dimen.m_news_image_width)
                val currentImageSizeHeightPx =
                    context.resources.getDimensionPixelSize(R.dimen.m_news_image_width)
                IntSize(currentImageSizeWidthPx, currentImageSizeHeightPx)
            }

            NewsListAdapter.ViewType.TOP_IMAGE_OVERLAY -> {
                val imageHeightForView = imageWidth / 1.78
                IntSize(imageWidth, imageHeightForView.toInt())
            }

            else -> IntSize(0, 0)
        }
    }

    private fun sizeForMultiColumnFullPageLayout(
        article: NewsArticle,
        widthInPixels: Int,
        newsListDisplayConfig: NewsListDisplayConfiguration
    ): IntSize {
        val widthInDp =
            Helpers.convertPixelsToDp(context, widthInPixels.toFloat()).toInt()

        val provider = NewsListMultiColumnLayouter(
            context = context, { widthInDp }, newsListDisplayConfig
        )

        val viewType = provider.getViewTypeForArticle(article)
        // Pixel width of one column times the columns this view type spans; for example, 1200 px
        // with spanCount 4 and a span of 2 gives 600. The enum ordinal is what identifies the view
        // type here.
        val spanSize = (widthInPixels.toFloat() / provider.spanCount) * provider.getSpanSizeForViewType(viewType.ordinal)

        val result = when (viewType) {
            NewsListAdapter.ViewType.TOP_IMAGE -> {
                val imageHeightForView = spanSize / 1.78
                IntSize(spanSize.toInt(), imageHeightForView.toInt())
            }

            NewsListAdapter.ViewType.TOP_IMAGE_REDUCED_WIDTH -> {
                // Removes the layouter's horizontal padding from both sides of the span before the
                // 16:9 height is applied.
                val viewWidth = spanSize - provider.horizontalPadding() * 2
                val viewHeight = viewWidth / 1.78
                IntSize(viewWidth.toInt(), viewHeight.toInt())
            }

            NewsListAdapter.ViewType.SMALL_TOP_IMAGE -> {
                // These half-image types take half the span width; a 600 px span gives 300 by 168.
                val viewWidth = spanSize / 2f
                val viewHeight = viewWidth / 1.78
                IntSize(viewWidth.toInt(), viewHeight.toInt())
            }

            NewsListAdapter.ViewType.LEFT_HALF_IMAGE -> {
                val viewWidth = spanSize / 2f
                val viewHeight = viewWidth / 1.78
                IntSize(viewWidth.toInt(), viewHeight.toInt())
            }

            NewsListAdapter.ViewType.BIG_RIGHT_HALF_IMAGE -> {
                val viewWidth = spanSize / 2f
                val viewHeight = viewWidth / 1.78
                IntSize(viewWidth.toInt(), viewHeight.toInt())
            }

            NewsListAdapter.ViewType.RIGHT_IMAGE_OVERLAY -> {
                // Reads a float stored as a dimension resource; resolving references (true) lets
                // the resource point at another value.
                val widthRatio = TypedValue()
                context.resources.getValue(
                    R.dimen.m_list_news_right_image_overlay_width_float,
                    widthRatio,
                    true
                )
                // Scales the full screen width, not the span; a ratio of 0.5 at 1200 px gives 600
                // by 337.
                val viewWidth = widthInPixels * widthRatio.float
                val viewHeight = viewWidth / 1.78
                IntSize(viewWidth.toInt(), viewHeight.toInt())
            }

            else -> IntSize(0, 0)
        }

        return result
    }

    /**
     * Order matters: mainProductTags wins first. FULL_PAGE needs a news feed config and neither
     * productTags nor productTag; every other case is EMBEDDED.
     */
    private fun layoutType(): LayoutType {
        val mainProductTags = tabConfiguration.mainProductTags
        if (mainProductTags != null) {
            return LayoutType.LATEST_ISSUES_PAGE
        }

        val newsFeedConfig = tabConfiguration.newsFeedConfig
        if (newsFeedConfig != null && tabConfiguration.productTags == null && tabConfiguration.productTag == null) {
            return LayoutType.FULL_PAGE
        }

        return LayoutType.EMBEDDED
    }
}
