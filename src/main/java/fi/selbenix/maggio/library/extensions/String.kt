@file:JvmName("StringKt")

package fi.selbenix.maggio.library.extensions

/**
 * If `this` is not null or blank invoke [block].
 * @return `this`, or null if it is null or blank
 */
internal inline fun String?.ifNotNullOrBlank(block: (String) -> Unit): String? {
    // Whitespace-only strings count as blank, so block is skipped and null returned.
    if (this != null && !this.isBlank()) {
        block(this)
        return this
    }

    return null
}
