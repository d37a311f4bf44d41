package fi.selbenix.maggio.library.ui.config

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

/**
 * Runtime configuration for app-wide UI.
 *
 * Currently, the parameters represent the styling of the bottom tab bar.
 *
 * @param tabBarSelectedIndicatorHeightDP tab bar selected indicator height
 * @param tabBarViewBottomPaddingDP tab bar items bottom padding
 * @param tabBarSelectedItemTitleStyle style of the selected item title
 * @param tabBarUnselectedItemTitleStyle style of the unselected item title
 */
data class AppUiConfiguration(
    val tabBarSelectedIndicatorHeightDP: Int,
    val tabBarViewBottomPaddingDP: Int,
    val tabBarSelectedItemTitleStyle: TextViewStyle,
    val tabBarUnselectedItemTitleStyle: TextViewStyle,
)
