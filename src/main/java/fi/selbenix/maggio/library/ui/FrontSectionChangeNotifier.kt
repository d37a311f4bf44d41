/*
 * Records the last selected ViewPager page and forwards each selection to listeners held through
 * weak references, so registering does not keep a listener alive.
 */
package fi.selbenix.maggio.library.ui

import android.support.v4.view.ViewPager
import java.lang.ref.WeakReference

/**
 * Can be installed into a `ViewPager` to detect changes in what
 * category is particularly visible to the user.
 */
internal class FrontSectionChangeNotifier : ViewPager.SimpleOnPageChangeListener() {
    var currentPage = 0

    val listeners: MutableList<WeakReference<FrontSectionChangeNotifierListener>> = ArrayList()

    override fun onPageSelected(position: Int) {
        currentPage = position
        for (weakListener in listeners) {
            // Listeners that have been garbage-collected are skipped, but their entries stay in
            // the list.
            weakListener.get()?.onPageSelected(position)
        }
    }

    /**
     * Registering the same instance twice is ignored, compared by identity.
     */
    fun addListener(listener: FrontSectionChangeNotifierListener) {
        for (weakListener in listeners) {
            if (weakListener.get() === listener) {
                return
            }
        }

        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: FrontSectionChangeNotifierListener) {
        for (weakListener in listeners) {
            if (weakListener.get() === listener) {
                // Stopping right after the removal avoids iterating further over a list that has
                // just been modified.
                listeners.remove(weakListener)
                break
            }
        }
    }

    internal interface FrontSectionChangeNotifierListener {
        fun onPageSelected(newPosition: Int)
    }
}
