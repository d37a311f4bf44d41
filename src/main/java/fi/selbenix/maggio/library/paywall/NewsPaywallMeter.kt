/*
 * Counts free article reads per calendar month by storing the used article UUIDs and the time of
 * the last write as one map under a fixed key. Every read goes through checkedPersistedValues,
 * which empties the map once the stored year or month differs from the clock's, so counts restart
 * at each month change. Construction schedules a timer for the next month start, and each firing
 * schedules the following one before calling periodChangeListener.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.interfaces.Clock
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.UUID

class NewsPaywallMeter(
        private val meterConfig: NewsPaywallMeterConfig,
        private val meterDataStore: MeterDataStore,
        private val clock: Clock,
        private val timerFactory: (Date, () -> Unit) -> ScheduledRunner
) {
    var periodChangeListener: (() -> Unit)? = null

    init {
        scheduleTimerToNotifyWhenPeriodChanges()
    }

    /**
     * True whenever the remaining count is clamped to zero, which includes a config allowing zero
     * or negative free articles.
     */
    val areAllFreeArticlesUsed: Boolean
        get() {
            return numberOfRemainingFreeArticles() == 0
        }

    val remainingFreeArticlesStateText: String
        get() {
            val remainingFreeArticles: Int = numberOfRemainingFreeArticles()
            return meterConfig.freeArticlesFormatString.formattedForCount(remainingFreeArticles)
        }

    val getAccessText: String?
        get() = meterConfig.getAccessString

    val freeArticlesPerPeriod: Int
        get() = meterConfig.freeArticlesPerPeriod

    fun hasAccessTo(articleUuid: UUID): Boolean {
        return uuidsWithAccess().contains(articleUuid)
    }

    fun useFreeArticle(articleUuid: UUID) {
        // Once the limit is reached nothing is recorded, so hasAccessTo stays false for new
        // articles until the month resets.
        if (areAllFreeArticlesUsed) return
        val newData: MutableMap<String, Any> = checkedPersistedValues()
        val oldIds: Array<String> = newData["UsedUUIDs"] as Array<String>? ?: emptyArray()
        val newIds = oldIds.toMutableList()
        newIds.add(articleUuid.toString())
        newData["UsedUUIDs"] = newIds.toTypedArray()
        val date: Date = clock.currentDate
        // Restamping the period on each use ties the map to the current month for the reset check
        // in checkedPersistedValues.
        newData["CalendarPeriod"] = date.time
        meterDataStore.set(METER_KEY, newData)
    }

    fun numberOfRemainingFreeArticles(): Int {
        val remainingArticles: Int = meterConfig.freeArticlesPerPeriod - numberOfUsedFreeArticles()
        // Clamped so callers never see a negative count: 5 free articles with 7 stored UUIDs gives
        // -2, reported as 0.
        return if (remainingArticles < 0) 0 else remainingArticles
    }

    fun numberOfUsedFreeArticles(): Int {
        val articleUuids = uuidsWithAccess()
        return articleUuids.size
    }

    fun debug_resetMeter() {
        meterDataStore.set(METER_KEY, mutableMapOf())
    }

    private fun uuidsWithAccess(): List<UUID> {
        val checkedPersistedValues: MutableMap<String, Any> = checkedPersistedValues()
        val ids: Array<String> = checkedPersistedValues["UsedUUIDs"] as Array<String>? ?: emptyArray()
        // UUID.fromString throws on a malformed stored string rather than returning null.
        return ids.mapNotNull { uuid: String? -> UUID.fromString(uuid) }
    }

    // Returns the stored meter data, clearing it first if it was saved in an earlier calendar month.
    private fun checkedPersistedValues(): MutableMap<String, Any> {
        val persistedValues: MutableMap<String, Any> = meterDataStore.get(METER_KEY)?.toMutableMap() ?: mutableMapOf()
        val oldDate = persistedValues["CalendarPeriod"] as Long?
        val oldDateDate: Date? = if (oldDate != null) Date(oldDate) else null
        if (oldDateDate != null) {
            val oldDateCalendar = GregorianCalendar()
            oldDateCalendar.time = oldDateDate
            val currentDateCalendar = GregorianCalendar()
            currentDateCalendar.time = clock.currentDate
            val sameYear: Boolean = currentDateCalendar.get(Calendar.YEAR) == oldDateCalendar.get(Calendar.YEAR)
            val sameMonth: Boolean = currentDateCalendar.get(Calendar.MONTH) == oldDateCalendar.get(Calendar.MONTH)
            // A missing timestamp or a different year or month falls through and overwrites the
            // store with an empty map; checking the year too keeps the same month of different
            // years apart.
            if (sameYear && sameMonth) {
                return persistedValues.toMutableMap()
            }
        }
        val newData: MutableMap<String, Any> = mutableMapOf()
        meterDataStore.set(METER_KEY, newData)
        return newData
    }

    private fun scheduleTimerToNotifyWhenPeriodChanges() {
        val nextPeriodStartDate: Date = startOfNextPeriod()
        // Rescheduling before the listener runs takes the next month start from the clock at
        // firing time.
        timerFactory(nextPeriodStartDate) {
            scheduleTimerToNotifyWhenPeriodChanges()
            periodChangeListener?.invoke()
        }
    }

    private fun startOfNextPeriod(): Date {
        val calendar = GregorianCalendar()
        calendar.time = clock.currentDate
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        // Setting day 1 before adding a month avoids overflow from days like 31; in December the
        // month index becomes 12, which the lenient calendar rolls into January of the next year.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1)
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        return calendar.time
    }

    companion object {
        private const val METER_KEY: String = "RichieNewsPaywall"
    }

}
