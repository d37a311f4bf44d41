package fi.selbenix.swiper

import android.content.Context
import android.support.v4.view.ViewPager

/**
 * The swiping view: one page of the data source at a time.
 */
class SwiperView(context: Context) : ViewPager(context) {
    internal var delegate: Swiper.Delegate? = null
    private var shownPage = -1

    val currentPageIndex: Int
        get() = currentItem

    init {
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                delegate?.onPan(positionOffset, position, position + 1)
            }

            override fun onPageSelected(position: Int) {
                show(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * An index outside the pages is clamped to the nearest one. The page is reported to the
     * delegate as shown even when it already was the current item.
     */
    fun setCurrentPageIndex(index: Int, animated: Boolean) {
        setCurrentItem(index, animated)
        if (!animated) {
            show(currentItem)
        }
    }

    /** Reads the data source again, after its pages changed. */
    fun reloadData() {
        adapter?.notifyDataSetChanged()
    }

    private fun show(position: Int) {
        val count = adapter?.count ?: 0
        if (position == shownPage || position !in 0 until count) {
            return
        }
        if (shownPage >= 0) {
            delegate?.onPageDidDisappear(shownPage)
        }
        shownPage = position
        delegate?.onPageDidAppear(position)
    }
}
