package fi.selbenix.maggio.library.paywall

/**
 * Told when the paywall's state changes: access, or the meter.
 */
interface NewsPaywallStateListener {
    fun newsPaywallDidChangeState(newsPaywall: NewsPaywall)
}
