package fi.selbenix.maggio.library.news.asset

import java.util.regex.Pattern
import kotlin.text.Regex

const val RICHIE_NEWS_SCHEME = "richienews://"

fun relativePathFromArticleAppAssetFileUrl(url: String): String {
    return url.replace(Regex(Pattern.compile(RICHIE_NEWS_SCHEME, Pattern.LITERAL).toString() + "(.+)/app-assets/"), "")
}

fun relativePathFromArticleLocalFileUrl(url: String): String {
    return url.replace(Regex(Pattern.compile(RICHIE_NEWS_SCHEME, Pattern.LITERAL).toString() + "[^/]+/"), "")
}
