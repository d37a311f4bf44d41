/*
 * Contract for a tab bar that follows a ViewPager, takes its titles from a TabTitleProvider and
 * reports page changes.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.support.v4.view.ViewPager

interface TabNavigator {
  fun setViewPager(viewPager: ViewPager)

  fun setTabTitleProvider(tabTitleProvider: TabTitleProvider)

  fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener)

  fun setTheme(theme: TabNavigatorTheme)
}
