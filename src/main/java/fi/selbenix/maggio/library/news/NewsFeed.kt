/*
 * Holds a feed whose "articles" JSON field maps to items, and lazily derives three arrays from it:
 * visible entries, articles only and banner ads only, each computed once and null while items is
 * null.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

class NewsFeed(
        @SerializedName("articles") val items: Array<NewsItem>? = null,
        val configuration: FeedConfiguration? = null,
        val title: String? = null
) {
    /**
     * Don't show articles whose listLayoutStyleType is NewsListCellLayoutStyle.NONE
     */
    val visibleItems: Array<NewsItem>? by lazy {
        // Entries that are neither a banner ad nor an article are dropped too.
        items?.filter {
            (it is NewsBannerAd) ||
                    (it is NewsArticle && it.listLayoutStyleType != NewsListCellLayoutStyle.NONE)
        }?.toTypedArray()
    }

    val articles: Array<NewsArticle>? by lazy {
        items?.filterIsInstance<NewsArticle>()?.toTypedArray()
    }

    val bannerAds: Array<NewsBannerAd>? by lazy {
        items?.filterIsInstance<NewsBannerAd>()?.toTypedArray()
    }
}
