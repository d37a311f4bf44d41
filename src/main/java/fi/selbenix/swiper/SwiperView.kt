package fi.selbenix.swiper

import android.content.Context
import android.support.v4.view.ViewPager

/**
 * The swiping view: one page of the data source at a time, and the slot's ad pages between them
 * once slot ads are configured.
 */
class SwiperView(context: Context) : ViewPager(context) {
    internal var delegate: Swiper.Delegate? = null
    private var shownPage = -1

    private val slotAds: SlotAdPagerAdapter?
        get() = adapter as? SlotAdPagerAdapter

    /** The data source's index of the page shown, or -1 for an ad page. */
    val currentPageIndex: Int
        get() = pageIndex(currentItem)

    init {
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                delegate?.onPan(positionOffset, pageIndex(position), pageIndex(position + 1))
            }

            override fun onPageSelected(position: Int) {
                show(position)
            }

            // The ad page after a page is put in once the swipe to it has settled.
            override fun onPageScrollStateChanged(state: Int) {
                if (state == SCROLL_STATE_IDLE) {
                    slotAds?.askForAdAfter(currentPageIndex)
                }
            }
        })
    }

    /**
     * An index outside the pages is clamped to the nearest one. A page not yet shown is reported
     * to the delegate as shown, also when it already was the pager's current item, which selects
     * no page; a page already shown is not reported again.
     */
    fun setCurrentPageIndex(index: Int, animated: Boolean) {
        setCurrentItem(slotAds?.position(index) ?: index, animated)
        if (!animated) {
            show(currentItem)
            slotAds?.askForAdAfter(currentPageIndex)
        }
    }

    /** Reads the data source again, after its pages changed. */
    fun reloadData() {
        adapter?.notifyDataSetChanged()
    }

    private fun pageIndex(position: Int) = slotAds?.pageIndex(position) ?: position

    /** Ad pages are not the delegate's: their ad views are told instead. */
    private fun show(position: Int) {
        val count = adapter?.count ?: 0
        if (position == shownPage || position !in 0 until count) {
            return
        }
        if (shownPage >= 0) {
            val hidden = pageIndex(shownPage)
            if (hidden >= 0) {
                delegate?.onPageDidDisappear(hidden)
            } else {
                slotAds?.adViewAt(shownPage)?.didDisappear()
            }
        }
        shownPage = position
        val index = pageIndex(position)
        if (index >= 0) {
            delegate?.onPageDidAppear(index)
        } else {
            slotAds?.adViewAt(position)?.didAppear()
        }
    }
}
