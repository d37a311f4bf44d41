package fi.selbenix.maggio.library.paywall

/**
 * Runs a block once after a delay.
 */
interface ScheduledRunner {
    fun schedule(msDelay: Long, block: () -> Unit)
}
