/*
 * Maps an article UUID to its asset directory article-<uuid> under feedBaseDir, and carries a
 * lookup for an optional app asset pack directory.
 */
package fi.selbenix.maggio.library.news

import java.io.File

class FeedAssetDir(
        val feedBaseDir: String,
        val appAssetPackDir: () -> String?
) {

    fun assetDirForArticle(articleUuid: String): String {
        return "article-$articleUuid"
    }

    fun assetDirPathForArticle(articleUuid: String): String {
        return File(feedBaseDir, assetDirForArticle(articleUuid)).absolutePath
    }

}
