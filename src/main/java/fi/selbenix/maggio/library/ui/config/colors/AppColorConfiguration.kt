/*
 * Holds the app's interface colors as Int values in one immutable data class. The tab bar and
 * reader colors sit in their own nested configuration objects, and the main issues background
 * gradient is given as an IntArray.
 */
package fi.selbenix.maggio.library.ui.config.colors

/**
 * The generated equals and hashCode compare the gradient IntArray by reference, not by content.
 * Two configurations whose gradients hold the same colors in different arrays are therefore
 * unequal, and copy shares the same array instance.
 */
data class AppColorConfiguration (
    val newsTitleColor: Int,
    val libraryTintColor: Int,
    val newsBackgroundColor: Int,
    val thumbnailTitleColor: Int,
    val libraryBackgroundColor: Int,
    val productBackgroundColor: Int,
    val primaryButtonTextColor: Int,
    val primaryButtonTintColor: Int,
    val purchaseButtonTextColor: Int,
    val purchaseButtonTintColor: Int,
    val mainIssuesBackgroundColor: Int,
    val secondaryIssuesTitleColor: Int,
    val issueDetailBackgroundColor: Int,
    val primaryButtonBackgroundColor: Int,
    val purchaseButtonBackgroundColor: Int,
    val secondaryIssuesBackgroundColor: Int,
    val primaryButtonDisabledTextColor: Int,
    val purchaseButtonDisabledTextColor: Int,
    val librarySegmentedControlTintColor: Int,
    val primaryButtonHighlightedTextColor: Int,
    val purchaseButtonHighlightedTextColor: Int,
    val mainIssuesBackgroundGradientColorsArray: IntArray,
    val tabBarColorConfiguration: TabBarColorConfiguration,
    val readerColorConfiguration: ReaderColorConfiguration
)
