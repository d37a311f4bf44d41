/*
 * Wraps one ad container in a full-width frame, adds the ad's view once it exists, and tells the
 * container when the ad enters or leaves the screen. Visibility is rechecked on attach, on detach
 * and on every scroll of the view tree, and only changes are forwarded.
 */
package fi.selbenix.maggio.library.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import fi.selbenix.maggio.library.R

/**
 * Wrapper that forwards ad lifecycle events depending on the banner visibility
 */
@SuppressLint("ViewConstructor")
class BannerAdView(context: Context, private val adViewContainer: AdViewContainer) : FrameLayout(context), ViewTreeObserver.OnScrollChangedListener {
    /**
     * Starts false, so an ad first seen visible gets didAppear and one never shown gets no event.
     */
    private var previousVisibilityStatus = false

    init {
        layoutParams = LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        adViewContainer.preload()
        addAdViewAsSubviewIfPossible()
    }

    fun isInAVisiblePosition(): Boolean {
        return parent != null
    }

    private val isAdVisible: Boolean
        get() {
            val view: View? = adViewContainer.getView()
            return view?.getGlobalVisibleRect(Rect()) ?: false
        }

    fun preload() {
        adViewContainer.preload()
    }

    fun load() {
        adViewContainer.load {
            addAdViewAsSubviewIfPossible()
        }
    }

    fun dispose() {
        adViewContainer.dispose()
        setPadding(0, 0, 0, 0)
        removeAllViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onScrollChanged() {
        forwardVisibilityState()
    }

    private fun addAdViewAsSubviewIfPossible() {
        // Only one ad view is ever a child; init and load both try, and dispose empties the frame
        // so a later load can add it again.
        if (childCount == 0) {
            val view: View? = adViewContainer.getView()
            if (view != null) {
                // Height comes from the view's last layout, so a view that has never been laid out
                // reports 0 and is added without padding.
                if (view.height > 1) {
                    // add bottom padding (`m_list_news_vertical_spacing`)
                    setPadding(0, 0, 0, context.resources.getDimensionPixelSize(R.dimen.m_list_news_vertical_spacing))
                }
                addView(view)
            }
        }
    }

    private fun forwardVisibilityState() {
        // Nothing is forwarded before the ad view is a child.
        if (childCount == 0) return

        val isAdShouldBeVisible = isAdVisible

        if (isAdShouldBeVisible == previousVisibilityStatus) return

        if (isAdShouldBeVisible) {
            adViewContainer.didAppear()
        } else {
            adViewContainer.didDisappear()
        }

        previousVisibilityStatus = isAdShouldBeVisible
    }
}
