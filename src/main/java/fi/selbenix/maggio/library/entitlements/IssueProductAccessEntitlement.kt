package fi.selbenix.maggio.library.entitlements

import fi.selbenix.richiekit.Log
import java.util.Date

/**
 * Describes an access entitlement for an issue. It holds a range (from, and including, date X to, and including, date Y)
 * or `null` to inform that there's access to all issues. The ranges *may* be nullable, see the 'hasAccessToAllIssues'. If
 * ranges is nullable, then [rangesCoverDate] will return *true* for all Dates.
 */
data class IssueProductAccessEntitlement(val productTag: String, val ranges: List<List<Date>>?) {
    /**
     * Indicates that it is guaranteed that access is granted to all issues. If this happens some calls in
     * related classes can be omitted, as they are guaranteed to be *true*.
     */
    val hasAccessToAllIssues: Boolean
        get() = ranges == null

    /**
     * Checks if a [date] is in any of the provided [ranges]. If `date == null` then *false* is returned
     * If [hasAccessToAllIssues] it will always return *true*
     */
    fun rangesCoverDate(date: Date?): Boolean {
        if (hasAccessToAllIssues) { return true }
        if (date == null) {
            Log.warn { "Date is null" }
            return false
        }

        // Never true here, since hasAccessToAllIssues covered it. The check lets ranges be
        // smart-cast to non-null below.
        if (ranges == null) { return false }

        return ranges.any {
            // Each range needs at least two dates, start then end. A shorter list throws
            // IndexOutOfBoundsException, and extra items are ignored.
            val startDate = it[0]
            val stopDate = it[1]
            // Both ends are inclusive, so a range of 10 to 20 ms covers both 10 and 20.
            startDate.time <= date.time && stopDate.time >= date.time
        }
    }
}
