/*
 * Runs a block after msDelay milliseconds on the Looper of the thread that calls schedule.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Handler

internal class HandlerRunner : ScheduledRunner {
    override fun schedule(msDelay: Long, block: () -> Unit) {
        Handler().postDelayed({
            block.invoke()
        }, msDelay)
    }
}
