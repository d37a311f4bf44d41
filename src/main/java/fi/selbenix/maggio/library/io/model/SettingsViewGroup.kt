/*
 * Holds a settings group as an array of buttons and an optional title, with equality and hashing
 * by content.
 */
package fi.selbenix.maggio.library.io.model

import java.util.Arrays

data class SettingsViewGroup(
    val buttons: Array<SettingsViewButton>,
    val title: String?,
) {
    // arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SettingsViewGroup

        if (!Arrays.equals(buttons, other.buttons)) return false
        return title == other.title
    }

    override fun hashCode(): Int {
        var result = Arrays.hashCode(buttons)
        // The hash mixes in the title with the usual 31 multiplier, and a null title adds 0.
        result = 31 * result + (title?.hashCode() ?: 0)
        return result
    }
}
