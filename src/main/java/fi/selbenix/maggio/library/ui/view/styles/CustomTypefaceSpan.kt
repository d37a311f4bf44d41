/*
 * A text span that swaps the paint's typeface for a fixed one during both measuring and drawing,
 * so laid-out widths match the drawn glyphs.
 */
package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

public class CustomTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint)
    }

    override fun updateDrawState(paint: TextPaint) {
        applyTypeface(paint)
    }

    private fun applyTypeface(paint: Paint) {
        paint.setTypeface(typeface)
    }
}
