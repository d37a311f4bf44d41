package fi.selbenix.maggio.library.news.asset

/**
 * Gives the local file path of an article's downloaded photo.
 */
interface PhotoPathProvider {
    fun localPathFromLocalName(localName: String, articleUuid: String): String
}
