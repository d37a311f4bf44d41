/*
 * Layout helpers: they estimate wrapped text height, read the theme's action bar height and scroll
 * a RecyclerView back to the top.
 */
@file:JvmName("UIUtils")

package fi.selbenix.maggio.library.util

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.text.TextPaint

/**
 * Counts lines by measuring how many characters fit in maxWidth, then multiplies the line count by
 * the font's line spacing and rounds up. For example, 3 lines with 18.5 px spacing gives 55.5,
 * which rounds to 56. Empty text gives 0.
 */
fun getTextHeight(text: String, maxWidth: Int,
        textSize: Float, typeface: Typeface?): Int {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    paint.textSize = textSize
    paint.typeface = typeface

    val textLength = text.length
    var textWidth = 0f
    var printedTextLength = 0
    var lines = 0
    while (printedTextLength < textLength) {
        val count = paint.breakText(text, printedTextLength, textLength, true, maxWidth.toFloat(), null)
        printedTextLength += count

        lines++

        if (count == 0) {
            break
        }
    }

    textWidth += lines.toFloat() * paint.fontSpacing
    return Math.ceil(textWidth.toDouble()).toInt()
}

fun actionBarHeight(context: Context): Int {
    // If the theme does not define actionBarSize, the height is 0. The TypedArray is recycled once
    // it has been read.
    val tv = context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
    val actionBarHeight = tv.getDimension(0, 0f)
    tv.recycle()
    return actionBarHeight.toInt()
}

/**
 * Scrolls recycler view to the top. If has many items, directly scrolls to specific
 * position to reduce time consumption, and then smooth scrolls to top.

 * @param recyclerView recycler view.
 */
fun scrollRecyclerViewToTop(recyclerView: RecyclerView?) {
    if (recyclerView == null) {
        return
    }

    val firstVisibleItemPosition = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0))
    // With 10 children shown and the first at position 50, the list jumps to position 30 (50 >
    // 30), so the smooth scroll only covers the last 30 items.
    if (firstVisibleItemPosition > recyclerView.childCount * 3) {
        recyclerView.scrollToPosition(recyclerView.childCount * 3)
    }

    val smoothScroller = object : LinearSmoothScroller(recyclerView.context) {
        // SNAP_TO_START lines item 0 up with the top edge instead of just bringing it into view.
        override fun getVerticalSnapPreference(): Int {
            return LinearSmoothScroller.SNAP_TO_START
        }
    }
    smoothScroller.targetPosition = 0
    // Does nothing if no layout manager is set.
    recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
}
