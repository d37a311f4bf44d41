/*
 * Groups news items under a title and exposes only the article items as an array.
 */
package fi.selbenix.maggio.library.news.model

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem

class NewsItemSection(val title: String,
                      val items: List<NewsItem>) {

    /**
     * Filtered once, on first access, keeping the articles in list order.
     */
    val articles: Array<NewsArticle> by lazy {
        items.filterIsInstance<NewsArticle>().toTypedArray()
    }
}
