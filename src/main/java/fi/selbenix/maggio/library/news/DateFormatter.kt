/*
 * Picks one of three locale-specific date patterns for a timestamp and formats it with that
 * pattern. The constructor reads the patterns once from the shared locale context, choosing the
 * 12-hour or 24-hour variants of the today and this-year patterns, while the date-only pattern has
 * a single variant. getFormattedDate then classifies each date against the current clock:
 * timestamps at exactly midnight count as having no time part, and other timestamps are sorted by
 * whether they fall today or in the current year.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

internal class DateFormatter(is24Hour: Boolean) {

    /**
     * Read once at construction, and the three formats are built from it in init, so a later
     * locale change does not reach an existing formatter.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    private val todayDateFormat: DateFormat
    private val thisYearDateFormat: DateFormat
    private val dateOnlyFormat: DateFormat

    init {
        val todayDateFormatString: String
        val thisYearDateFormatString: String
        if (is24Hour) {
            todayDateFormatString = localeContext.getString(R.string.ui_date_format_today_24h)
            thisYearDateFormatString = localeContext.getString(R.string.ui_date_format_this_year_24h)
        } else {
            todayDateFormatString = localeContext.getString(R.string.ui_date_format_today_12h)
            thisYearDateFormatString = localeContext.getString(R.string.ui_date_format_this_year_12h)
        }
        val dateOnlyFormatString = localeContext.getString(R.string.ui_date_format_date_only)
        val locale = localeContext.locale
        todayDateFormat = SimpleDateFormat(todayDateFormatString, locale)
        thisYearDateFormat = SimpleDateFormat(thisYearDateFormatString, locale)
        dateOnlyFormat = SimpleDateFormat(dateOnlyFormatString, locale)
    }

    fun getFormattedDate(date: Date?): String? {
        date ?: return null
        val dateFormat = dateFormat(date)
        return dateFormat.format(date)
    }

    /**
     * Example: 00:00:00 on a day this year gives thisYearDateFormat, 14:30 today gives
     * todayDateFormat, 14:30 earlier this year gives thisYearDateFormat, and any time in another
     * year gives dateOnlyFormat. A midnight timestamp today never reaches the today check.
     */
    private fun dateFormat(for_date: Date): DateFormat {
        if (isDateOnly(for_date)) {
            return if (isThisYear(for_date)) {
                thisYearDateFormat
            } else {
                dateOnlyFormat
            }
        }

        if (isToday(for_date)) {
            return todayDateFormat
        }

        if (isThisYear(for_date)) {
            return thisYearDateFormat
        }

        return dateOnlyFormat

    }

    /**
     * A date counts as date-only when its hour, minute and second are all zero in the calendar's
     * default time zone; milliseconds are not checked.
     */
    private fun isDateOnly(date: Date): Boolean {
        val calendar = GregorianCalendar.getInstance()
        calendar.setTime(date)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)

        return hour == 0 && minute == 0 && second == 0
    }

    /**
     * Compares day, month and year of the current moment with those of the given date, so the
     * answer changes as the clock passes midnight.
     */
    private fun isToday(for_date: Date): Boolean {
        val today = GregorianCalendar.getInstance()
        val todayday = today.get(Calendar.DAY_OF_MONTH)
        val todaymonth = today.get(Calendar.MONTH)
        val todayyear = today.get(Calendar.YEAR)

        val todayForDate = GregorianCalendar.getInstance()
        todayForDate.setTime(for_date)
        val forDateDay = todayForDate.get(Calendar.DAY_OF_MONTH)
        val forDateMonth = todayForDate.get(Calendar.MONTH)
        val forDateYear = todayForDate.get(Calendar.YEAR)

        return todayday == forDateDay &&
            todaymonth == forDateMonth &&
            todayyear == forDateYear
    }

    private fun isThisYear(for_date: Date): Boolean {
        val today = GregorianCalendar.getInstance()
        val todayyear = today.get(Calendar.YEAR)

        val todayForDate = GregorianCalendar.getInstance()
        todayForDate.setTime(for_date)
        val forDateYear = todayForDate.get(Calendar.YEAR)

        return todayyear == forDateYear
    }
}
