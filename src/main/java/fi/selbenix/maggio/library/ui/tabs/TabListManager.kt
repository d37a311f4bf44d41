/*
 * Shows the tab titles in a RecyclerView that serves as a DrawerLayout drawer, and keeps that
 * drawer locked closed except while it is open. The constructor adds a group-spacing decoration,
 * attaches the adapter, registers itself as the drawer listener and locks the drawer. Tapping a
 * row passes its index to the callback and then closes the drawer. Swiping is unlocked only
 * between onDrawerOpened and onDrawerClosed, so a swipe can dismiss the drawer but only openDrawer
 * can bring it out.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.graphics.Rect
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import fi.selbenix.maggio.library.R

internal class TabListManager(
  private val listView: RecyclerView,
  private val drawerLayout: DrawerLayout,
  private val tabTitleProvider : TabTitleProvider,
  layoutInflater: LayoutInflater,
  private val callback: (tabIndex: Int) -> Unit,
) : DrawerLayout.DrawerListener {

  private val listAdapter = TabListAdapter(tabTitleProvider, layoutInflater) { tabIndex ->
    callback.invoke(tabIndex)
    // Runs after the callback, so the tab is chosen before the drawer starts closing.
    closeDrawer()
  }

  init {
    // Skips adding a second decoration when this RecyclerView already has one, for example when
    // another manager is built for the same list.
    if (listView.itemDecorationCount == 0) {
      listView.addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
          val itemPosition = parent.getChildAdapterPosition(view)
          // The last row has no following row and gets no offset; with groups A, A, B, row 1 gets
          // the spacing and row 0 gets 0.
          if (itemPosition < tabTitleProvider.count - 1) {
            val group = tabTitleProvider.getTabGroup(itemPosition)
            val nextGroup = tabTitleProvider.getTabGroup(itemPosition + 1)
            if (group != nextGroup) {
              outRect.bottom = parent.context.resources.getDimension(R.dimen.m_list_news_toc_vertical_group_spacing_margin).toInt()
            } else {
              outRect.bottom = 0
            }
          }
        }
      })
    }
    listView.adapter = listAdapter
    drawerLayout.addDrawerListener(this)
    setAllowSwipe(false)
  }

  fun openDrawer(position: Int) {
    // Scrolls first so the requested row is already in view as the drawer slides in.
    listView.scrollToPosition(position)
    if (!drawerLayout.isDrawerOpen(listView)) {
      drawerLayout.openDrawer(listView)
    }
  }

  private fun closeDrawer() {
    if (drawerLayout.isDrawerOpen(listView)) {
      drawerLayout.closeDrawer(listView)
    }
  }

  override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
  }

  override fun onDrawerClosed(drawerView: View) {
    setAllowSwipe(false)
  }

  override fun onDrawerOpened(drawerView: View) {
    setAllowSwipe(true)
  }

  override fun onDrawerStateChanged(newState: Int) {
  }

  private fun setAllowSwipe(allow: Boolean) {
    if (allow) {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    } else {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }
  }
}
