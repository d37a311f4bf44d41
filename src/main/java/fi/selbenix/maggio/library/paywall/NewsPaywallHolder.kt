/*
 * Keeps one shared NewsPaywall that configure builds from the meter config, a
 * SharedPreferences-backed store, the real clock and a Handler-based timer factory; paywall stays
 * null until configure runs, and each later call replaces the instance.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.ads.NormalClock
import fi.selbenix.maggio.library.entitlements.IssueAccessInformationProvider
import java.util.Date

object NewsPaywallHolder {
    var paywall: NewsPaywall? = null
    fun configure(
        context: Context,
        newsPaywallMeterConfig: NewsPaywallMeterConfig,
        accessInformationProvider: IssueAccessInformationProvider,
    ) {
        val meter = NewsPaywallMeter(
            newsPaywallMeterConfig,
            SharedPreferencesMeterDataStore(context),
            NormalClock(),
            timerFactory,
        )
        this.paywall = NewsPaywall(meter, accessInformationProvider)
    }

    /**
     * The delay is the fire time minus now, so a date 2000 ms ahead gives 2000 and a past date
     * gives a negative delay.
     */
    private val timerFactory: (Date, () -> Unit) -> ScheduledRunner = { fireDate, closure ->
        val now = Date()
        val delayMillis = fireDate.time - now.time
        val runner = HandlerRunner()
        runner.schedule(delayMillis, closure)
        runner
    }
}
