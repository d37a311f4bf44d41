/*
 * Pairs a possibly null advertising id with the limit-tracking flag.
 */
package fi.selbenix.maggio.library

data class AdvertisingInfo(val identifier: String?, val isLimitTrackingEnabled: Boolean)
