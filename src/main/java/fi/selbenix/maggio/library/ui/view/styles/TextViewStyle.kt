/*
 * Holds text style values; the typeface factory runs once, on first access, and its result is
 * reused.
 */
package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface

class TextViewStyle @JvmOverloads constructor(
    val typefaceFactory: () -> Typeface,
    val textSizeSP: Float,
    val color: Int,
    val uppercase: Boolean,
) {
    val typeface by lazy { typefaceFactory() }
}
