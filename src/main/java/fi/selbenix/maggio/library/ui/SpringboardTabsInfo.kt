/*
 * Serializable wrapper around an array of tabs whose equality and hash compare that array element
 * by element, using each tab's own equals and hash.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

internal data class SpringboardTabsInfo(val productTags: Array<SpringboardTab>) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTabsInfo

        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int {
        return productTags.contentHashCode()
    }
}
