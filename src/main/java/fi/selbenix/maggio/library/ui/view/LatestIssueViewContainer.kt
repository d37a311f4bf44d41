package fi.selbenix.maggio.library.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import fi.selbenix.richiekit.Helpers

/**
 * Stacks a latest-issue view, optional headlines with their title, and a previous-issues header,
 * switching between a single stacked column and a two-column layout based on the measured width in
 * dp; onMeasure and onLayout pick the mode with the same checks, so the two always agree.
 */
@SuppressLint("ViewConstructor")
class LatestIssueViewContainer(
    context: Context,
    val latestIssueView: LatestIssueView,
    private val previousIssuesTitleHeader: View,
    private val headlinesView: HeadlinesView?,
    private val headlinesTitle: View?
) : ViewGroup(context) {

    /**
     * Starts false, so until setHeadlinesVisible(true) is called, measuring and layout always use
     * the stacked path and leave headline heights out, whatever the width.
     */
    private var showHeadlines = false

    /**
     * Child order here only fixes the index and draw order; the on-screen positions come entirely
     * from the onLayout variants.
     */
    init {
        addView(latestIssueView)
        addView(previousIssuesTitleHeader)

        if (headlinesView != null) {
            addView(headlinesView)
        }
        if (headlinesTitle != null) {
            addView(headlinesTitle)
        }
    }

    /**
     * The flag and the child visibility are set together, so the measure and layout passes see a
     * matching state.
     */
    fun setHeadlinesVisible(showHeadlines: Boolean) {
        this.showHeadlines = showHeadlines
        if (showHeadlines) {
            headlinesView?.visibility = VISIBLE
            headlinesTitle?.visibility = VISIBLE
        } else {
            headlinesView?.visibility = GONE
            headlinesTitle?.visibility = GONE
        }
        // Before the first measure pass measuredWidth is 0, and configureSubviewsForAvailableWidth
        // returns early; requestLayout then reruns measuring, which configures the headlines for
        // the real width.
        configureSubviewsForAvailableWidth(measuredWidth)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // Called first so measuredWidth holds the width from the spec, which every mode check and
        // child spec below reads.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        configureSubviewsForAvailableWidth(measuredWidth)

        // isWide and isSuperWide never overlap, so any width above 600 dp matches exactly one of
        // them; hidden headlines still fall through to the stacked path.
        if (!isCompact(measuredWidth)) {
            if (isWide(measuredWidth) && showHeadlines) {
                // The side-by-side modes turn this internal padding off and the stacked path turns
                // it back on, so every pass resets it for the current mode.
                latestIssueView.setUseInternalPaddingInPortraitMode(false)
                onMeasureWide()
                return
            } else if (isSuperWide(measuredWidth) && showHeadlines) {
                latestIssueView.setUseInternalPaddingInPortraitMode(false)
                onMeasureSuperWide()
                return
            }
        }

        latestIssueView.setUseInternalPaddingInPortraitMode(true)
        onMeasureCompact()
    }

    private fun onMeasureCompact() {
        // These dp values give the gaps used in layout: 14 dp above the headlines title and the
        // previous-issues header, and 5 dp above the headlines themselves.
        val largeVerticalSpacing = Helpers.convertDpToPixels(context, 14f).toInt()
        val smallVerticalSpacing = Helpers.convertDpToPixels(context, 5f).toInt()

        val fullWidth = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        latestIssueView.measure(fullWidth, unspecified)
        // Headlines are measured even when hidden, but their height is counted only when
        // showHeadlines is true.
        headlinesTitle?.measure(fullWidth, unspecified)
        headlinesView?.measure(fullWidth, unspecified)
        previousIssuesTitleHeader.measure(fullWidth, unspecified)

        var totalHeight = 0
        if (headlinesView != null && showHeadlines) {
            // A missing title counts as 0. For example, latest 300, title 40, headlines 200,
            // header 50, gaps 14 and 5 give 259 here and 628 in total.
            val headlinesTitleHeight = headlinesTitle?.measuredHeight ?: 0
            val headlinesHeight = headlinesView.measuredHeight

            totalHeight += headlinesTitleHeight + headlinesHeight + largeVerticalSpacing + smallVerticalSpacing
        }

        setMeasuredDimension(
            measuredWidth,
            totalHeight + latestIssueView.measuredHeight + previousIssuesTitleHeader.measuredHeight + largeVerticalSpacing + smallVerticalSpacing
        )
    }

    private fun onMeasureWide() {
        val largeVerticalSpacing = Helpers.convertDpToPixels(context, 14f).toInt()
        val horizontalSpacing = Helpers.convertDpToPixels(context, 30f).toInt()
        val smallVerticalSpacing = Helpers.convertDpToPixels(context, 5f).toInt()
        val fullWidth = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        // Each column is half the width. At 800 px the latest issue gets 400 px and the headlines
        // get 400 − 30 dp, which is 370 px at density 1.
        latestIssueView.measure(MeasureSpec.makeMeasureSpec((measuredWidth * 0.5).toInt(), MeasureSpec.EXACTLY), unspecified)
        headlinesTitle?.measure(MeasureSpec.makeMeasureSpec((measuredWidth * 0.5).toInt() - horizontalSpacing, MeasureSpec.EXACTLY), unspecified)
        // Headlines, placed below their title, are capped to end within the latest issue's height,
        // so the container height below depends only on the left column.
        headlinesView?.measure(
            MeasureSpec.makeMeasureSpec((measuredWidth * 0.5).toInt() - horizontalSpacing, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((latestIssueView.measuredHeight - (headlinesTitle?.measuredHeight ?: 0) - smallVerticalSpacing).coerceAtLeast(0), MeasureSpec.AT_MOST)
        )

        // The header spans both columns because it sits below them.
        previousIssuesTitleHeader.measure(fullWidth, unspecified)

        setMeasuredDimension(
            measuredWidth,
            latestIssueView.measuredHeight + previousIssuesTitleHeader.measuredHeight + largeVerticalSpacing + smallVerticalSpacing
        )
    }

    private fun onMeasureSuperWide() {
        val largeVerticalSpacing = Helpers.convertDpToPixels(context, 14f).toInt()
        val horizontalSpacing = Helpers.convertDpToPixels(context, 30f).toInt()
        val smallVerticalSpacing = Helpers.convertDpToPixels(context, 5f).toInt()
        val fullWidth = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        // The split is 35/65. At 1000 px the latest issue is 350 px, and the headlines are 650 −
        // 30 = 620 px, placed at x = 380, so they end at 1000.
        latestIssueView.measure(MeasureSpec.makeMeasureSpec((measuredWidth * .35).toInt(), MeasureSpec.EXACTLY), unspecified)
        headlinesTitle?.measure(MeasureSpec.makeMeasureSpec((measuredWidth * .65).toInt() - horizontalSpacing, MeasureSpec.EXACTLY), unspecified)
        headlinesView?.measure(
            MeasureSpec.makeMeasureSpec((measuredWidth * .65).toInt() - horizontalSpacing, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((latestIssueView.measuredHeight - (headlinesTitle?.measuredHeight ?: 0) - smallVerticalSpacing).coerceAtLeast(0), MeasureSpec.AT_MOST)
        )

        previousIssuesTitleHeader.measure(fullWidth, unspecified)

        setMeasuredDimension(
            measuredWidth,
            latestIssueView.measuredHeight + previousIssuesTitleHeader.measuredHeight + largeVerticalSpacing + smallVerticalSpacing
        )
    }

    /**
     * Reruns the same mode choice as onMeasure, so children are placed with the sizes that the
     * matching measure variant gave them.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (!isCompact(measuredWidth)) {
            if (isWide(measuredWidth) && showHeadlines) {
                onLayoutWide()
                return
            } else if (isSuperWide(measuredWidth) && showHeadlines) {
                onLayoutSuperWide()
                return
            }
        }

        onLayoutCompact()
    }

    private fun onLayoutCompact() {
        val largeVerticalSpacing = Helpers.convertDpToPixels(context, 14f).toInt()
        val smallVerticalSpacing = Helpers.convertDpToPixels(context, 5f).toInt()

        // y is a running cursor. With the numbers above, the latest issue spans 0–300, the title
        // 314–354, the headlines 359–559 and the header 573–623.
        var y = 0

        latestIssueView.layout(0, y, latestIssueView.measuredWidth, y + latestIssueView.measuredHeight)
        y += latestIssueView.measuredHeight
        if (headlinesView != null && showHeadlines) {
            // Without a title, the 14 dp gap is skipped as well, and the headlines start 5 dp
            // below the latest issue.
            if (headlinesTitle != null) {
                headlinesTitle.layout(0, y + largeVerticalSpacing, headlinesTitle.measuredWidth, y + largeVerticalSpacing + (headlinesTitle.measuredHeight))
                y += largeVerticalSpacing + headlinesTitle.measuredHeight
            }
            headlinesView.layout(0, y + smallVerticalSpacing, headlinesView.measuredWidth, y + smallVerticalSpacing + (headlinesView.measuredHeight))
            y += smallVerticalSpacing + headlinesView.measuredHeight
        }

        previousIssuesTitleHeader.layout(0, y + largeVerticalSpacing, previousIssuesTitleHeader.measuredWidth, y + largeVerticalSpacing + previousIssuesTitleHeader.measuredHeight)
    }

    private fun onLayoutWide() {
        val largeVerticalSpacing = Helpers.convertDpToPixels(context, 14f).toInt()
        val horizontalSpacing = Helpers.convertDpToPixels(context, 30f).toInt()
        val smallVerticalSpacing = Helpers.convertDpToPixels(context, 5f).toInt()

        // The latest issue fills the left column from the top, so its bottom edge also ends the
        // headline column.
        latestIssueView.layout(0, 0, latestIssueView.measuredWidth, 0 + latestIssueView.measuredHeight)

        val yOffsetHeadlinesContainer = 0 + latestIssueView.measuredHeight

        if (headlinesView != null && showHeadlines) {
            // Headlines sit to the right of the latest issue, aligned to the top
            val xOffset = latestIssueView.measuredWidth + horizontalSpacing
            var headlinesTitleHeight = 0

            // The title is null-checked again inside the lambda-free chain because it is a
            // nullable constructor property; a missing title leaves headlinesTitleHeight at 0 and
            // pulls the headlines up to y = 5 dp.
            headlinesTitle?.layout(xOffset, 0, xOffset + (headlinesTitle?.measuredWidth ?: 0), 0 + (headlinesTitle?.measuredHeight ?: 0))
            headlinesTitleHeight += (headlinesTitle?.measuredHeight ?: 0)

            headlinesView.layout(
                xOffset,
                headlinesTitleHeight + smallVerticalSpacing,
                xOffset + headlinesView.measuredWidth,
                headlinesView.measuredHeight + headlinesTitleHeight + smallVerticalSpacing
            )
        }

        // The header goes below the left column only, which is safe because measuring capped the
        // headlines to end within it.
        val yOffsetBody = yOffsetHeadlinesContainer + largeVerticalSpacing
        previousIssuesTitleHeader.layout(0, yOffsetBody, previousIssuesTitleHeader.measuredWidth, yOffsetBody + previousIssuesTitleHeader.measuredHeight)
    }

    private fun onLayoutSuperWide() {
        val largeVerticalSpacing = Helpers.convertDpToPixels(context, 14f).toInt()
        val horizontalSpacing = Helpers.convertDpToPixels(context, 30f).toInt()
        val smallVerticalSpacing = Helpers.convertDpToPixels(context, 5f).toInt()

        latestIssueView.layout(0, 0, latestIssueView.measuredWidth, 0 + latestIssueView.measuredHeight)

        val yOffsetHeadlinesContainer = 0 + latestIssueView.measuredHeight

        if (headlinesView != null && showHeadlines) {
            // Headlines sit to the right of the latest issue, aligned to the top
            val xOffset = latestIssueView.measuredWidth + horizontalSpacing
            var headlinesTitleHeight = 0

            headlinesTitle?.layout(xOffset, 0, xOffset + (headlinesTitle?.measuredWidth ?: 0), 0 + (headlinesTitle?.measuredHeight ?: 0))
            headlinesTitleHeight += (headlinesTitle?.measuredHeight ?: 0)

            headlinesView.layout(
                xOffset,
                headlinesTitleHeight + smallVerticalSpacing,
                xOffset + headlinesView.measuredWidth,
                headlinesView.measuredHeight + headlinesTitleHeight + smallVerticalSpacing
            )
        }

        // Same placement as the wide layout; only the column widths from measuring differ.
        val yOffsetBody = yOffsetHeadlinesContainer + largeVerticalSpacing

        previousIssuesTitleHeader.layout(0, yOffsetBody, previousIssuesTitleHeader.measuredWidth, yOffsetBody + previousIssuesTitleHeader.measuredHeight)
    }

    private fun configureSubviewsForAvailableWidth(width: Int) {
        // A zero width means no measure has run yet, so the headline settings are left unchanged.
        if (width == 0) {
            return
        }

        val isSuperWide = isSuperWide(width)
        // Headlines get two columns only at 900 dp or more; stacked and wide layouts use one
        // column.
        val columnCount = if (isSuperWide) 2 else 1
        // Any width above 600 dp switches the headlines to the reduced small font, even when they
        // are hidden and the stacked path is used.
        val useReducedSmallFont = !isCompact(width)

        headlinesView?.setColumnCount(columnCount)

        // Vertical orientation is reapplied every time the width is configured.
        headlinesView?.orientation = LinearLayout.VERTICAL

        headlinesView?.setUseReducedSmallFont(useReducedSmallFont)
        headlinesView?.requestLayout()
    }

    private fun isCompact(width: Int): Boolean {
        // Widths up to and including 600 dp count as compact, so exactly 600 dp stacks.
        return Helpers.convertPixelsToDp(context, width.toFloat()).toFloat() <= 600f
    }

    private fun isWide(width: Int): Boolean {
        val dpWidth = Helpers.convertPixelsToDp(context, width.toFloat()).toFloat()
        // Both bounds are strict, so 600 dp counts as compact and 900 dp as super wide.
        return dpWidth > 600f && dpWidth < 900f
    }

    private fun isSuperWide(width: Int): Boolean {
        val dpWidth = Helpers.convertPixelsToDp(context, width.toFloat()).toFloat()
        // Inclusive at 900 dp, which closes the gap left by isWide's strict upper bound.
        return dpWidth >= 900f
    }
}
