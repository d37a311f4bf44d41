/*
 * Swaps fragments into one container view through the given FragmentManager. presentFragment
 * replaces the container contents and records the change on the back stack under the tag, so back
 * navigation undoes it. presentModalFragment does the same replace with no back stack entry.
 * Closing removes a fragment with a close transition, and the companion form serves callers that
 * hold only a FragmentManager.
 */
package fi.selbenix.maggio.library.ui

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.view.ViewGroup

internal class FragmentPresenter(private val containerViewId: Int,
                                 private val containerView: ViewGroup,
                                 private val fragmentManager: FragmentManager) {
    fun presentFragment(fragment: Fragment, tag: String) {
        fragmentManager
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(containerViewId, fragment, tag)
                .addToBackStack(tag)
                .commit()
    }

    fun presentModalFragment(fragment: Fragment, tag: String) {
        fragmentManager
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(containerViewId, fragment, tag)
                .commit()
    }

    fun closeFragment(fragment: Fragment) {
        closeFragment(fragmentManager, fragment)
    }

    /**
     * This looks at the container's child views rather than asking the fragment manager.
     */
    fun isPresentingFragment(): Boolean {
        return containerView.childCount > 0
    }

    companion object {
        fun closeFragment(fragmentManager: FragmentManager, fragment: Fragment) {
            fragmentManager
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .remove(fragment)
                    .commit()
        }
    }
}
