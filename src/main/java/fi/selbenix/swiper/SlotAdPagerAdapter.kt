package fi.selbenix.swiper

import android.database.DataSetObserver
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight
import java.util.IdentityHashMap
import java.util.TreeMap

/**
 * The [pages] with an ad page of the slot after each page that the ad manager gave a flight for. A
 * page is asked about once, when it has been shown, and never the last one.
 */
internal class SlotAdPagerAdapter(
    private val pages: PagerAdapter,
    private val adManager: AdManager,
    private val slotName: String
) : PagerAdapter() {
    /** The flight after each page asked about, null where the slot had none. */
    private val flights = TreeMap<Int, SlotAdFlight?>()
    /** The page index of each item: its own for a page, the one before it for an ad page. */
    private val itemPages = IdentityHashMap<Any, Int>()
    /** Set while an ad page is put in, which only moves the pages after it. */
    private var insertingAd = false

    init {
        pages.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() = notifyDataSetChanged()
        })
    }

    private fun adGaps() = flights.filter { it.value != null && it.key < pages.count - 1 }.keys

    /** The position of the page at [index]. */
    fun position(index: Int) = index + adGaps().count { it < index }

    /** The page index at [position], or -1 for an ad page. */
    fun pageIndex(position: Int): Int {
        var adsBefore = 0
        for (gap in adGaps()) {
            val adPosition = gap + adsBefore + 1
            if (adPosition == position) {
                return -1
            }
            if (adPosition > position) {
                break
            }
            adsBefore++
        }
        return position - adsBefore
    }

    fun adViewAt(position: Int): AdView? =
        itemPages.keys.firstOrNull { it is AdView && position(itemPages[it]!!) + 1 == position } as AdView?

    /** Asks the slot for the ad page after the page at [index], once. */
    fun askForAdAfter(index: Int) {
        if (index !in 0 until pages.count - 1 || flights.containsKey(index)) {
            return
        }
        flights[index] = adManager.nextFlightForSlot(slotName)
        if (flights[index] != null) {
            insertingAd = true
            notifyDataSetChanged()
            insertingAd = false
        }
    }

    override fun getCount(): Int = pages.count + adGaps().size

    override fun isViewFromObject(view: View, item: Any): Boolean =
        if (item is AdView) view === item else pages.isViewFromObject(view, item)

    override fun getItemPosition(item: Any): Int {
        val index = itemPages[item] ?: return POSITION_NONE
        return when {
            item is AdView -> if (index in adGaps()) position(index) + 1 else POSITION_NONE
            insertingAd -> position(index)
            else -> pages.getItemPosition(item).let { if (it >= 0) position(it) else it }
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val index = pageIndex(position)
        if (index >= 0) {
            return pages.instantiateItem(container, index).also { itemPages[it] = index }
        }
        val gap = pageIndex(position - 1)
        val adView = AdView(container.context)
        adView.configure(flights[gap]!!) {}
        container.addView(adView)
        itemPages[adView] = gap
        return adView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val index = itemPages.remove(item) ?: pageIndex(position)
        if (item is AdView) {
            container.removeView(item)
            item.dispose()
        } else {
            pages.destroyItem(container, index, item)
        }
    }
}
