/*
 * Adapts the Richie AdView to AdViewContainer, creating it lazily and passing lifecycle calls to
 * it once it exists.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.richiekit.Helpers

/**
 * width and height pass through Helpers.convertDpToPixels to form the layout size of the created
 * view.
 */
class RichieAdView(private val context: Context, private val width: Int, private val height: Int, private val slotAdFlight: SlotAdFlight) : AdViewContainer {
    private var richieAdView: AdView? = null

    override fun getView(): View? {
        return richieAdView
    }

    override fun dispose() {
        richieAdView?.dispose()
    }

    override fun didAppear() {
        richieAdView?.didAppear()
    }

    override fun didDisappear() {
        richieAdView?.didDisappear()
    }

    override fun preload() {
        createAdView()
    }

    override fun load(callback: () -> Unit) {
        createAdView()
        // The callback runs synchronously right after creation, so BannerAdView can add the view
        // at once.
        callback()
    }

    private fun createAdView() {
        // Creation happens at most once, so preload then load reuses the same view, and lifecycle
        // calls before creation do nothing.
        if (getView() != null) return
        val richieAdView = AdView(context)
        val adParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(Helpers.convertDpToPixels(context,
                width.toFloat()).toInt(), Helpers.convertDpToPixels(context, height.toFloat()).toInt())
        adParams.gravity = Gravity.CENTER
        richieAdView.layoutParams = adParams
        richieAdView.configure(slotAdFlight) {}
        this.richieAdView = richieAdView
    }
}
