/*
 * Chooses between a singular and a plural format string, both filled in from JSON by Gson, and
 * formats a count into the chosen one.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.annotations.SerializedName

import java.util.Locale

class PluralFormatString(
        @SerializedName("other") private val otherFormat: String,
        @SerializedName("one") private val oneFormat: String?) {

    /**
     * Count 1 uses the "one" format when it exists. Any other count, including 0 and negative
     * counts, uses "other", so 3 with "%d items" gives "3 items". Locale.ROOT keeps digits the
     * same whatever the device locale.
     */
    fun formattedForCount(count: Int): String {
        return if (count == 1 && oneFormat != null) {
            String.format(Locale.ROOT, oneFormat, count)
        } else {
            String.format(Locale.ROOT, otherFormat, count)
        }
    }
}
