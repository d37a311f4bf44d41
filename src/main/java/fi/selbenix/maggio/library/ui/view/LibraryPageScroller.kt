/*
 * Scrolls the page currently shown in the view pager back to its top.
 */
package fi.selbenix.maggio.library.ui.view

import android.support.v4.view.ViewPager

import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.ScrollableFragment

internal class LibraryPageScroller(private val viewPager: ViewPager, private val libraryPageAdapter: LibraryPageAdapter) {
    fun scrollCurrentPageToTop() {
        // Does nothing when the adapter has no fragment at that position or the fragment is not a
        // ScrollableFragment.
        val fragmentAtViewPager = libraryPageAdapter.getFragmentAt(viewPager.currentItem) ?: return

        (fragmentAtViewPager as? ScrollableFragment)?.resetScroll()
    }
}
