/*
 * Models one bookmark that Gson reads from snake_case JSON keys, so bookmarks that differ only in
 * description or thumbnail count as one entry in sets and maps.
 */
package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName
import java.net.URL

data class Bookmark(
    @SerializedName("description") val description: String,
    @SerializedName("issue_uuid") val issueUuid: String,
    @SerializedName("page_number") val pageNumber: Int,
    @SerializedName("thumbnail_url") val thumbnailUrl: URL?
) {
    // A bookmark is identified by its issue and page only
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is Bookmark) {
            return false
        }
        return issueUuid == other.issueUuid && pageNumber == other.pageNumber
    }

    override fun hashCode(): Int {
        var result = issueUuid.hashCode()
        // Combines both keys with the multiplier 31, so page 5 gives 31 × issueUuid.hashCode() +
        // 5, which keeps hashing consistent with equals.
        result = 31 * result + pageNumber
        return result
    }
}
