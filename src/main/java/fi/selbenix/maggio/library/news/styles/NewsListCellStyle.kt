/*
 * Holds the colours and text styles for one kind of news list cell and derives enlarged variants
 * of its title, summary and date styles. Each getLarger method multiplies the base style's size by
 * a fixed ratio and rounds down. It then builds a new TextViewStyle that keeps the same typeface
 * factory, colour and uppercase flag, so the stored style is left as it was.
 */
package fi.selbenix.maggio.library.news.styles

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import kotlin.math.floor

/**
 * Scale factors for the larger variants. For example, a 16 sp title becomes floor(27.2) = 27 sp, a
 * 14 sp summary becomes floor(15.4) = 15 sp, and a 12 sp date becomes floor(14.4) = 14 sp.
 */
private const val ENLARGEMENT_RATIO_FOR_LARGER_TITLE : Double = 1.7
private const val ENLARGEMENT_RATIO_FOR_LARGER_SUMMARY : Double = 1.1
private const val ENLARGEMENT_RATIO_FOR_LARGER_DATE : Double = 1.2

class NewsListCellStyle(
    val visualBackgroundColor: Int,
    val sectionDividerBackgroundColor: Int,
    val featureBackgroundColor: Int,
    val feedTitleStyle: TextViewStyle,
    val titleStyle: TextViewStyle,
    val dateStyle: TextViewStyle,
    val summaryStyle: TextViewStyle,
    val kickerStyle: TextViewStyle,
    val statusLabelStyle: TextViewStyle,
    val statusLabelOverlayStyle: TextViewStyle,
    val listGroupTitleStyle: TextViewStyle,
    val listItemDateStyle: TextViewStyle,
    val listItemTitleStyle: TextViewStyle,
    val sectionDividerTitleStyle: TextViewStyle,
    val bylineStyle: TextViewStyle,
    val noAccessItemAsset: String?,
) {

    fun getLargerTitleStyle(): TextViewStyle {
        val factor = ENLARGEMENT_RATIO_FOR_LARGER_TITLE
        val originalFontSize = titleStyle.textSizeSP
        // Rounding is always downward, never to the nearest value. A 10 sp title gives exactly 17,
        // but a 15 sp title gives 25.5 and ends as 25.
        val newFontSize: Float = floor(originalFontSize * factor).toFloat()

        return TextViewStyle(
            titleStyle.typefaceFactory,
            newFontSize,
            titleStyle.color,
            titleStyle.uppercase
        )
    }

    fun getLargerSummaryStyle(): TextViewStyle {
        val factor = ENLARGEMENT_RATIO_FOR_LARGER_SUMMARY
        val originalFontSize = summaryStyle.textSizeSP
        val newFontSize: Float = floor(originalFontSize * factor).toFloat()

        return TextViewStyle(
            summaryStyle.typefaceFactory,
            newFontSize,
            summaryStyle.color,
            summaryStyle.uppercase
        )
    }

    fun getLargerDateStyle(): TextViewStyle {
        val factor = ENLARGEMENT_RATIO_FOR_LARGER_DATE
        val originalFontSize = dateStyle.textSizeSP
        val newFontSize: Float = floor(originalFontSize * factor).toFloat()

        return TextViewStyle(
            dateStyle.typefaceFactory,
            newFontSize,
            dateStyle.color,
            dateStyle.uppercase
        )
    }
}
