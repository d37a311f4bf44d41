/*
 * hasAsset looks for a local file name in the article's flattened photo galleries and its asset
 * list, treating null lists as empty. mimeType looks up the lowercased URL extension in
 * MimeTypeMap, falling back to fixed types for js, ttf and otf, else octet-stream.
 */
@file:JvmName("NewsArticleHttpServerKt")

package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap

internal fun NewsArticle.hasAsset(assetName: String): Boolean {
    val assetInPhotoGalleries = photoGalleries?.flatMap { it }?.any { it.localName == assetName } ?: false
    val assetInAssets = assets?.any { it.localName == assetName } ?: false
    return assetInPhotoGalleries || assetInAssets
}

fun mimeType(url: String, mimeTypeMap: MimeTypeMap): String {
    val extension =
        MimeTypeMap.getFileExtensionFromUrl(url)?.lowercase() ?: return "application/octet-stream"

    val mimeType = mimeTypeMap.getMimeTypeFromExtension(extension)
        ?: return when (extension) {
            "js" -> "application/javascript"
            "ttf",
            "otf" -> "application/font-sfnt"
            else -> "application/octet-stream"
        }
    return mimeType
}
