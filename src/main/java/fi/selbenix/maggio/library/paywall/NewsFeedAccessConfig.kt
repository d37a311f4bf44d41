/*
 * Holds one flag telling whether a news feed gives free access to full articles.
 */
package fi.selbenix.maggio.library.paywall

data class NewsFeedAccessConfig(
    val freeFullArticleAccess: Boolean
)
