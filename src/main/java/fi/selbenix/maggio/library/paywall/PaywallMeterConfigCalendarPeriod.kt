package fi.selbenix.maggio.library.paywall

/**
 * The meter's "calendar_period": the free articles start over at each such period.
 */
enum class PaywallMeterConfigCalendarPeriod {
    DAY,
    WEEK,
    MONTH,
    INVALID
}
