package fi.selbenix.swiper

import android.app.Activity
import android.support.v4.view.PagerAdapter
import fi.selbenix.ads.AdManager

/**
 * Builds the [SwiperView] over the [dataSource]'s pages and reports paging to the [delegate].
 */
class SwiperViewController(
    activity: Activity,
    private val dataSource: PagerAdapter,
    delegate: Swiper.Delegate
) {
    val swiperView: SwiperView? = SwiperView(activity).apply {
        this.delegate = delegate
        adapter = dataSource
    }

    /**
     * Names the ad slot whose ads go between the pages: the ad manager is asked for an ad after
     * each page as it is shown.
     */
    fun configureSlotAds(adManager: AdManager, slotName: String) {
        swiperView?.adapter = SlotAdPagerAdapter(dataSource, adManager, slotName)
    }
}
