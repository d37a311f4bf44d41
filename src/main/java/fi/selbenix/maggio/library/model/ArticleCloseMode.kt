package fi.selbenix.maggio.library.model

/**
 * How a news article is closed: with a close button, or with a back button. The value is the one the
 * app config's article_display.article_close_mode gives.
 */
enum class ArticleCloseMode(val value: String) {
    CLOSE_BUTTON("close_button"),
    BACK_BUTTON("back_button")
}
