package fi.selbenix.swiper

import android.app.Activity
import android.support.v4.view.PagerAdapter
import fi.selbenix.ads.AdManager

/**
 * Builds the [SwiperView] over the [dataSource]'s pages and reports paging to the [delegate].
 */
class SwiperViewController(
    activity: Activity,
    dataSource: PagerAdapter,
    delegate: Swiper.Delegate
) {
    val swiperView: SwiperView? = SwiperView(activity).apply {
        this.delegate = delegate
        adapter = dataSource
    }

    private var adManager: AdManager? = null
    private var slotName: String? = null

    /**
     * Names the ad slot whose ads are to go between the pages. No ad pages are put in yet.
     */
    fun configureSlotAds(adManager: AdManager, slotName: String) {
        this.adManager = adManager
        this.slotName = slotName
    }
}
