/*
 * Draws a text view's text centred by its actual glyph bounds instead of the font's line metrics.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.TextView

internal class PerfectCenterTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TextView(context, attrs, defStyleAttr) {
    private val textBounds: Rect = Rect()
    private var textString: String = ""

    override fun onDraw(canvas: Canvas) {
        // Applies the transformation method, such as all-caps, so the drawn string matches what
        // TextView would show; super.onDraw is not called, so this drawText is what appears.
        transformationMethod?.let { transformationMethod ->
            textString = transformationMethod.getTransformation(text, this).toString()
        } ?: run {
            textString = text.toString()
        }
        // Example: height 100 and bounds from -30 to 0 around the baseline give exactCenterY -15,
        // so the baseline lands at 65 and the glyphs span 35 to 65, centred on 50.
        paint.getTextBounds(textString, 0, textString.length, textBounds)
        paint.color = currentTextColor
        canvas.drawText(textString, (width / 2 - textBounds.exactCenterX()), (height / 2 - textBounds.exactCenterY()), paint)
    }
}
