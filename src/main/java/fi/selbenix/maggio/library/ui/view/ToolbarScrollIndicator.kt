/*
 * Inflates a toolbar layout and paints a sliding indicator bar over it, positioned by the current
 * step out of numSteps. Setting numSteps or the current step recomputes the bar's left edge and
 * width from the measured width, and onLayout repeats this once the width is known.
 * setScrollIndicatorProgress moves the edge between two steps during a scroll without changing
 * currentStep. The inflated indicator view is invisible and only supplies the bar's colour and
 * vertical bounds, which onDrawForeground reads on each draw.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import fi.selbenix.maggio.library.R
import fi.selbenix.richiekit.Helpers

internal class ToolbarScrollIndicator : RelativeLayout {
    var numSteps: Int = 0
        set(value) {
            field = value
            this.updateIndicator()
            this.invalidate()
        }
    private var currentStep: Int = 0
    private val paint: Paint = Paint()
    private var xIndicator: Int = 0
    private var indicatorWidth: Int = 0
    private val scrollIndicator: View

    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.m_toolbar_with_scroll_indicator, this)
        // A ViewGroup skips its own drawing by default; enabling it lets onDrawForeground paint
        // the bar.
        setWillNotDraw(false)
        scrollIndicator = findViewById(R.id.m_scroll_indicator)!!
        scrollIndicator.alpha = 0.0f
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.m_toolbar_with_scroll_indicator, this)
        setWillNotDraw(false)
        scrollIndicator = findViewById(R.id.m_scroll_indicator)!!
        scrollIndicator.alpha = 0.0f
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.m_toolbar_with_scroll_indicator, this)
        setWillNotDraw(false)
        scrollIndicator = findViewById(R.id.m_scroll_indicator)!!
        scrollIndicator.alpha = 0.0f
    }

    private fun updateIndicator() {

        // Example: 300 px over 4 steps gives stepWidth 75, above a 60 px minimum where 30dp is 60
        // px, so the bar is 75 px wide at x = 75 * currentStep.
        val stepWidth = measuredWidth.toFloat() / this.numSteps.toFloat()

        this.xIndicator = this.calculateXPositionForStep(this.currentStep).toInt()
        // The indicator is never narrower than 30dp
        this.indicatorWidth = Math.floor(Math.max(stepWidth, Helpers.convertDpToPixels(context, 30.0f)).toDouble()).toInt()
    }

    /**
     * measuredWidth is only known after measuring, so the edge and width are recomputed here.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        this.updateIndicator()
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        val background = scrollIndicator.background
        val colorDrawable: ColorDrawable?
        val color: Int
        // A background that is not a ColorDrawable falls back to a fixed colour value.
        if (background is ColorDrawable) {
            colorDrawable = background
            color = colorDrawable.color
        } else {
            color = -16777216
        }

        this.paint.setColor(color)
        this.paint.setStyle(Paint.Style.FILL)
        canvas?.drawRect(this.xIndicator.toFloat(), scrollIndicator.getTop().toFloat(), (xIndicator + this.indicatorWidth).toFloat(), scrollIndicator.getBottom().toFloat(), this.paint)
    }

    fun setCurrentStep(step: Int) {
        if (this.currentStep != step) {
            this.currentStep = step
            this.updateIndicator()
            this.invalidate()
        }
    }

    /**
     * -1 marks an unknown side, taken as the neighbour of the other. Both -1, or numSteps 0,
     * leaves the bar as is. Example with 75 px steps: from 2 to 3 at progress 0.5 gives 150 +
     * 37.5, truncated to 187. The next updateIndicator resets the edge from currentStep.
     */
    fun setScrollIndicatorProgress(progress: Float, fromStep: Int, toStep: Int) {
        var from: Int = fromStep
        var to: Int = toStep
        if (this.numSteps != 0) {
            if (from == -1 && to == -1) {
                return
            }

            if (from == -1) {
                from = to - 1
            }

            if (to == -1) {
                to = from + 1
            }

            if (from == -1 || to == -1) {
                if (from != -1) {
                    to = from + 1
                } else if (to != -1) {
                    from = to - 1
                } else {
                    to = -1
                    from = to
                }
            }

            val fromX: Float = this.calculateXPositionForStep(from)
            val toX: Float = this.calculateXPositionForStep(to)
            this.xIndicator = (fromX + (toX - fromX) * progress).toInt()
            this.invalidate()
        }
    }

    /**
     * Pulls each step's left edge left by (width - stepWidth) / numSteps per step when the 30dp
     * minimum widens the bar. Example: 300 px over 20 steps gives stepWidth 15; with 60 px for
     * 30dp, step 10 sits at 150 - 2.25 * 10 = 127.5.
     */
    private fun calculateXPositionForStep(step: Int): Float {
        if (this.numSteps == 0) {
            return 0.0f
        } else {
            val stepWidth: Float = this.measuredWidth.toFloat() / this.numSteps.toFloat()
            val width = Math.floor(Math.max(stepWidth, Helpers.convertDpToPixels(this.context, 30.0f)).toDouble()).toFloat()
            return step.toFloat() * stepWidth - (width - stepWidth) / this.numSteps.toFloat() * step.toFloat()
        }
    }
}
