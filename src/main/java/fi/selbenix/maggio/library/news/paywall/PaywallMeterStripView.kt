package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import fi.selbenix.maggio.library.R

/**
 * The [PaywallMeterStripView] represents the metered paywall strip that appears in the Article Player.
 *
 * The paywall UI will update the [text] and [getAccessText] to change the text of the strip and also call
 * [setOnGetAccessClickListener] to set the callback to be called when the user taps the get access link.
 */
@SuppressLint("ViewConstructor")
class PaywallMeterStripView(
    context: Context,
    backgroundColor: Int,
    textColor: Int
) : LinearLayout(context) {

    private val textView: TextView
    private val getAccessButton: Button

    var text: CharSequence
        get() = textView.text
        set(value) {
            textView.text = value
        }

    var getAccessText: CharSequence
        get() = getAccessButton.text
        set(value) {
            getAccessButton.text = value
        }

    init {
        // Inflates the layout into this view, so the child lookups below must follow it.
        inflate(context, R.layout.m_paywall_meter_strip, this)
        val meterStripView = findViewById<LinearLayout>(R.id.m_paywall_meter_strip)!!
        textView = findViewById<TextView>(R.id.m_paywall_meter_strip_text)!!
        getAccessButton = findViewById<Button>(R.id.m_paywall_meter_strip_button)!!
        // The separator uses the text colour so that it matches the strip text.
        findViewById<View>(R.id.m_paywall_meter_separator)!!.setBackgroundColor(textColor)
        meterStripView.setBackgroundColor(backgroundColor)
        textView.setTextColor(textColor)
        getAccessButton.setTextColor(textColor)
        // ORed into the existing flags, so the button's other paint flags are kept while the
        // underline is added.
        getAccessButton.paintFlags = getAccessButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    fun setOnGetAccessClickListener(listener: OnClickListener) {
        getAccessButton.setOnClickListener(listener)
    }
}
