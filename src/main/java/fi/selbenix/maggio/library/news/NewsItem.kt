package fi.selbenix.maggio.library.news

/**
 * One entry of a news feed: an article or a banner ad.
 */
interface NewsItem {
    val itemType: NewsItemType

    enum class NewsItemType {
        ARTICLE,
        AD
    }
}
