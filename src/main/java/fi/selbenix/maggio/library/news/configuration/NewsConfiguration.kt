/*
 * Gson target that wraps the news list settings found under news_list_config.
 */
package fi.selbenix.maggio.library.news.configuration

import com.google.gson.annotations.SerializedName

data class NewsConfiguration(
    @SerializedName("news_list_config") val listConfiguration: NewsListConfiguration,
)
