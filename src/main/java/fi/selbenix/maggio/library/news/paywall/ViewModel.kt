/*
 * An immutable snapshot of which paywall element an article view shows, with the texts and HTML
 * files that element needs.
 */
package fi.selbenix.maggio.library.news.paywall

import java.io.File

data class ViewModel(
    val state: State,
    val meterStripText: String? = null,
    val meterStripGetAccessText: String? = null,
    val meterOverlayFile: File? = null,
    val paywallFile: File? = null,
    val freeStoriesLeft: Int
) {
    enum class State {
        PAYWALL,
        METER_OVERLAY,
        METER_STRIP,
        NONE,
    }
}
