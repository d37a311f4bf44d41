/*
 * Declares the read-only fields a catalog entry exposes, including cover image details and its
 * publish date as both a string and a Date.
 */
package fi.selbenix.maggio.library.catalog

import fi.selbenix.richiekit.IntSize

import java.util.Date

interface CatalogEntry {
    val guid: String
    val name: String
    val description: String
    val coverImageUrl: String
    val coverImageSize: IntSize
    val publishDateString: String
    val publishDate: Date
    val productName: String
    val productTag: String
}
