/*
 * Parses timestamp strings into Dates, either using the offset written in the string or as GMT
 * with a literal Z suffix; a null source gives null.
 */
package fi.selbenix.maggio.library.ui

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatProvider {

    private val timeZoneDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)

    private val gmtDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)

    init {
        // The pattern matches Z only as a literal character, so the zone must be set here for the
        // times to be read as GMT.
        gmtDateFormat.timeZone = TimeZone.getTimeZone("GMT")
    }

    fun parseWithTimeZone(source: String?): Date? {
        // The shared formatter is locked while parsing, because SimpleDateFormat keeps mutable
        // state between calls.
        return source?.let { synchronized(timeZoneDateFormat) { timeZoneDateFormat.parse(it) } }
    }

    @Throws(ParseException::class)
    fun parseWithoutTimeZone(source: String?): Date? {
        return source?.let { return gmtDateFormat.parse(it) }
    }
}
