/*
 * Immutable bundle of colours, indicator thickness, title text styles and bottom padding that is
 * handed to TabNavigator.setTheme.
 */
package fi.selbenix.maggio.library.ui.tabs

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

data class TabNavigatorTheme(
  val backgroundColor: Int,
  val selectedIndicatorColor: Int,
  val selectedIndicatorThickness: Float,
  val selectionViewBackgroundColor: Int,
  val selectedItemTitleStyle: TextViewStyle,
  val unselectedItemTitleStyle: TextViewStyle,
  val tabBarViewBottomPadding: Int,
)
