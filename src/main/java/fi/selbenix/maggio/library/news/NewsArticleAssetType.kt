package fi.selbenix.maggio.library.news

/**
 * Which of an article's files a download covers.
 */
enum class NewsArticleAssetType {
    ASSETS,
    PHOTOS_REQUIRED_BY_HTML,
    GALLERY_PHOTOS
}
