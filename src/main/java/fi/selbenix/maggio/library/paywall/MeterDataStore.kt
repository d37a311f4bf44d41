package fi.selbenix.maggio.library.paywall

/**
 * Keeps the paywall meter's data under a key. Setting null removes it.
 */
interface MeterDataStore {
    operator fun get(key: String): Map<String, Any>?
    operator fun set(key: String, map: Map<String, Any>?)
}
