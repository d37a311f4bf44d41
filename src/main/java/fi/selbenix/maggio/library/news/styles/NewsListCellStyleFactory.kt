/*
 * Builds the compact and regular NewsListCellStyle objects from the news list display
 * configuration when the factory is constructed. Each configured text style becomes a
 * TextViewStyle whose typeface is looked up through a factory lambda. Colours, font sizes,
 * uppercase flags and the no-access asset name are passed through unchanged.
 */
package fi.selbenix.maggio.library.news.styles

import fi.selbenix.maggio.library.model.TextViewStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListCellStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.ui.view.styles.typefaceFromName

class NewsListCellStyleFactory(
    newsListDisplayConfiguration: NewsListDisplayConfiguration
) {
    /**
     * Computed once during construction; every later read returns the same NewsListCellStyle
     * instance.
     */
    val compactCellStyle: NewsListCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.compactCellStyle)
    val regularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.regularCellStyle)

    private fun cellStyleFromConfig(configuration: NewsListCellStyleConfiguration): NewsListCellStyle {
        // Arguments are positional and must follow NewsListCellStyle's constructor order. Swapping
        // two text styles or two colours would still compile but would put each value in the wrong
        // role.
        return NewsListCellStyle(
            configuration.backgroundColor,
            configuration.sectionDividerBackgroundColor,
            configuration.featureBackgroundColor,
            textViewStyleFromConfig(configuration.feedTitleStyle),
            textViewStyleFromConfig(configuration.titleStyle),
            textViewStyleFromConfig(configuration.dateStyle),
            textViewStyleFromConfig(configuration.summaryStyle),
            textViewStyleFromConfig(configuration.kickerStyle),
            textViewStyleFromConfig(configuration.statusLabelStyle),
            textViewStyleFromConfig(configuration.statusLabelOverlayStyle),
            textViewStyleFromConfig(configuration.listGroupTitleStyle),
            textViewStyleFromConfig(configuration.listItemDateStyle),
            textViewStyleFromConfig(configuration.listItemTitleStyle),
            textViewStyleFromConfig(configuration.sectionDividerTitleStyle),
            textViewStyleFromConfig(configuration.bylineStyle),
            configuration.noAccessItemAsset
        )
    }

    private fun textViewStyleFromConfig(configuration: TextViewStyleConfiguration): TextViewStyle {
        // The typeface lookup is wrapped in a lambda, so typefaceFromName runs with the configured
        // font name each time the style's typeface factory is invoked, not here.
        return TextViewStyle(
            { typefaceFromName(configuration.fontName) },
            configuration.fontSize,
            configuration.color,
            configuration.uppercase
        )
    }
}
