/*
 * Holds the optional extra groups of the settings view, read from the "extra_groups" key, with
 * equality and hashing that follow the array's contents.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import java.util.Arrays

data class SettingsViewConfiguration(
    @SerializedName("extra_groups") val extraGroups: Array<SettingsViewGroup>?
) {
    // arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SettingsViewConfiguration

        if (!Arrays.equals(extraGroups, other.extraGroups)) return false

        return true
    }

    override fun hashCode(): Int {
        // A null array hashes to 0, and two null arrays count as equal.
        return extraGroups?.let { Arrays.hashCode(it) } ?: 0
    }
}
