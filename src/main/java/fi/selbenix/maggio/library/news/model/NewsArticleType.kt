package fi.selbenix.maggio.library.news.model

/**
 * An article's "type" in the feed, upper-cased.
 */
enum class NewsArticleType {
    NORMAL,
    FEATURE
}
