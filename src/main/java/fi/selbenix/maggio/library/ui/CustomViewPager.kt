/*
 * A ViewPager that catches any exception thrown by its own touch handling, logs it, and reports
 * the event as not handled or not intercepted instead of letting it propagate.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

import fi.selbenix.richiekit.Log

class CustomViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        try {
            return super.onTouchEvent(event)
        } catch (e: Exception) {
            Log.error(e)
        }
        // Reached only after a caught exception; false means the event is treated as unconsumed.
        return false
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        try {
            return super.onInterceptTouchEvent(event)
        } catch (e: Exception) {
            Log.error(e)
        }
        return false
    }
}
