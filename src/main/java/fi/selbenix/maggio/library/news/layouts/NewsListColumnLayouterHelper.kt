/*
 * Turns raw news items into the flat row list for the news list adapter, and answers cell-width
 * and spacing questions about view types. createListItems drops articles whose style is NONE,
 * groups the rest into sections by title and passes each section through the caller's rearranger.
 * It then emits header, row breaker, group header, article and ad rows. The spacing helpers
 * compare the ViewType ordinals of neighbouring rows.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsItem.NewsItemType.AD
import fi.selbenix.maggio.library.news.NewsItem.NewsItemType.ARTICLE
import fi.selbenix.maggio.library.news.NewsListAdapter.ListItemType
import fi.selbenix.maggio.library.news.NewsListAdapter.NewsListItem
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsItemSection
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListColumnsLayoutStyle

import java.util.ArrayList

fun shouldUseSingleColumnLayout(
        context: Context,
        newsListDisplayConfig: NewsListDisplayConfiguration
): Boolean {
    // When the resource flag is true, a single column is used whatever the feed configuration
    // says.
    return context.resources.getBoolean(R.bool.m_use_single_column_in_news_list) ||
            newsListDisplayConfig.listLayoutColumnsStyle == NewsListColumnsLayoutStyle.SINGLE_COLUMN
}

internal fun createListItems(
    list: List<NewsItem>?,
    feedTitle: String?,
    useSectionTitles: Boolean,
    articlesRearranger: (NewsItemSection) -> NewsItemSection
): MutableList<NewsListItem> {
    // A null list stays null, so sections is null and only the optional feed title header is
    // returned.
    val items = list?.filterItems()
    val finalList = ArrayList<NewsListItem>()

    if (feedTitle != null) {
        finalList.add(NewsListItem(ListItemType.FEED_TITLE_HEADER, feedTitle))
    }

    val sections = items.createDefaultSectionsFromItems()?.map { section ->
        val rearrangedSection = articlesRearranger.invoke(section)
        NewsItemSection(rearrangedSection.title, rearrangedSection.items)
    }

    sections?.forEachIndexed { index, section ->
        if (index != 0 && useSectionTitles) {
            finalList.add(NewsListItem(ListItemType.SECTION_HEADER, section.title))
        }

        var currentLayoutStyle = NewsListCellLayoutStyle.NONE

        section.items.forEach { item ->
            val hasArticle = item is NewsArticle

            // Every ad gets a breaker before it, and an article gets one when its style differs
            // from the previous row. For example, styles A, A, ad, A give the rows breaker, A, A,
            // breaker, ad, breaker, A.
            if (!hasArticle || (item as NewsArticle).listLayoutStyleType != currentLayoutStyle) {
                // we want to have a visual break between different layout styles, so add that in
                finalList.add(
                    NewsListItem(
                        ListItemType.VISUAL_GROUP_ROW_BREAKER,
                        "line breaker"
                    )
                )
            }

            if (hasArticle) {
                val article = item as NewsArticle
                currentLayoutStyle = article.listLayoutStyleType
                article.listGroupTitle?.let { listGroupTitle ->
                    finalList.add(NewsListItem(ListItemType.SMALL_LIST_ITEMS_HEADER, listGroupTitle))
                }
                finalList.add(NewsListItem(ListItemType.ARTICLE, item))
            } else if (item is NewsBannerAd) {
                currentLayoutStyle = NewsListCellLayoutStyle.NONE
                finalList.add(NewsListItem(ListItemType.AD, item))
            }
        }
    }

    return finalList
}

/**
 * True only for the eleven listed view types; any other type, such as SMALL_LIST, is not full
 * width.
 */
internal fun isFullWidthCellViewType(viewType: ViewType) = listOf(
    ViewType.TOP_IMAGE,
    ViewType.TOP_IMAGE_REDUCED_WIDTH,
    ViewType.BIG_RIGHT_HALF_IMAGE,
    ViewType.TOP_IMAGE_OVERLAY,
    ViewType.RIGHT_IMAGE_OVERLAY,
    ViewType.SECTION_HEADER,
    ViewType.FEED_TITLE_HEADER,
    ViewType.SMALL_ITEMS_LIST_HEADER,
    ViewType.BIG_TEXT_ONLY,
    ViewType.VISUAL_GROUP_ROW_BREAKER,
    ViewType.AD
).contains(viewType)

internal fun additionalSpacingBetweenViewGroups(viewType: Int, viewTypeAbove: Int, viewTypeBelow: Int, context: Context): Int {
    // Only a row breaker gets extra pixels, and only when a small-list row sits above it and the
    // row below is not another small list or a header.
    return if (viewType == ViewType.VISUAL_GROUP_ROW_BREAKER.ordinal && viewTypesRequireAdditionalSpacing(viewTypeAbove, viewTypeBelow)) {
        context.resources.getDimensionPixelSize(R.dimen.m_list_small_items_group_bottom_spacing)
    } else {
        0
    }
}

fun viewTypesRequireAdditionalSpacing(viewTypeAbove: Int, viewTypeBelow: Int): Boolean {
    // Expects ordinals, so SMALL_LIST above and AD below gives true, while SMALL_LIST above
    // SECTION_HEADER gives false.
    return viewTypeAbove == ViewType.SMALL_LIST.ordinal && !listOf(
        ViewType.SMALL_LIST.ordinal,
        ViewType.FEED_TITLE_HEADER.ordinal,
        ViewType.SECTION_HEADER.ordinal
    ).contains(viewTypeBelow)
}

fun List<NewsItem>?.filterItems(): List<NewsItem>? = this?.filter { item: NewsItem ->
    when (item.itemType) {
        // Articles whose layout style is NONE are dropped, and ads are always kept.
        ARTICLE -> (item as NewsArticle).listLayoutStyleType != NewsListCellLayoutStyle.NONE
        AD -> true
    }
}

/**
 * Groups the given {@link NewsItem}s into sections by the section titles of the articles.
 * Ads are added to the section that is being built.
 *
 * @return The sections, or null if the given list is null.
 */
fun List<NewsItem>?.createDefaultSectionsFromItems(): List<NewsItemSection>? {
    if (this == null) {
        return null
    }

    val sections = ArrayList<NewsItemSection>()
    var currentSectionItems = ArrayList<NewsItem>()
    var lastSectionTitle: String? = null

    for (item in this) {
        when (item.itemType) {
            ARTICLE -> {
                val article = item as NewsArticle
                val sectionTitle = article.sectionTitle

                // A changed title closes the collected section only when the previous title is
                // non-empty, so leading ads and empty-titled articles roll into the next section.
                if (lastSectionTitle != sectionTitle) {
                    if (!lastSectionTitle.isNullOrEmpty()) {
                        sections.add(NewsItemSection(lastSectionTitle!!, currentSectionItems.toList()))
                        currentSectionItems.clear()
                    }
                    lastSectionTitle = sectionTitle
                }

                currentSectionItems.add(item)
            }
            AD -> {
                currentSectionItems.add(item)
            }
        }
    }

    // Flushes the last run, titled with the last title or with an empty title if none was ever
    // set.
    if (currentSectionItems.isNotEmpty()) {
        sections.add(NewsItemSection(lastSectionTitle ?: "", currentSectionItems.toList()))
    }

    return sections.toList()
}
