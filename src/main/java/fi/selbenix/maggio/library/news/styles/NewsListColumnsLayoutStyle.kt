package fi.selbenix.maggio.library.news.styles

/**
 * The news list's "list_layout_type", upper-cased.
 */
enum class NewsListColumnsLayoutStyle {
    SINGLE_COLUMN,
    MULTI_COLUMN
}
