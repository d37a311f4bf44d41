package fi.selbenix.maggio.library.ui

import fi.selbenix.richiekit.IntSize

/**
 * Cache key for cover image URLs, combining the image URL with the target size and scaling mode.
 */
internal data class CoverUrlCacheKey(val imageUrl: String, val targetSize: IntSize, val mode: ScaledImageMode)
