package fi.selbenix.maggio.library.news.styles

/**
 * The layout variants a news list cell can take, plus NONE.
 */
enum class NewsListCellLayoutStyle {
    BIG,
    FEATURED,
    SMALL,
    SMALL_SQUARE_IMAGE,
    SMALL_GROUP_ITEM,
    NONE
}
