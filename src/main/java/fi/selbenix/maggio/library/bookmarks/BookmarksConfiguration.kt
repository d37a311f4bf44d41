/*
 * Holds the bookmarks URL that Gson reads from the "url" key, which may be absent.
 */
package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

data class BookmarksConfiguration(
    @SerializedName("url") val url: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BookmarksConfiguration) return false
        return url == other.url
    }

    override fun hashCode(): Int {
        // A null URL hashes to 0, matching equals, where two null URLs are equal.
        return url?.hashCode() ?: 0
    }
}
