/*
 * A text view that, on API 23 and above, turns hyphenation off and uses balanced line breaking so
 * wrapped lines get similar widths. Older versions keep the default behaviour.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Build
import android.support.v7.widget.AppCompatTextView
import android.text.Layout
import android.util.AttributeSet

class BalancedTextView
@JvmOverloads
constructor(context: Context,
            attrs: AttributeSet? = null,
            defStyleAttr: Int = 0)
    : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
            breakStrategy = Layout.BREAK_STRATEGY_BALANCED
        }
    }
}
