/*
 * Serializable tab value pairing an identifier with product tags; equality and hashing compare the
 * tag array by its contents rather than by reference.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

data class SpringboardTab(
        val identifier: String,
        val productTags: Array<String>
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTab

        if (identifier != other.identifier) return false
        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = identifier.hashCode()
        // Hash is 31 times the identifier hash plus the tag content hash, so tabs that equals
        // treats as equal get the same hash.
        result = 31 * result + productTags.contentHashCode()
        return result
    }
}
