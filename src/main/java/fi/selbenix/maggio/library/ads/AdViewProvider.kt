/*
 * Contract for ad sources that the registry keys by id and supplies with context and consent.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context

interface AdViewProvider {
    val id: String
    var context: Context?
    var iabConsentString: String?

    fun createAdView(adUnitId: String, width: Int, height: Int): AdViewContainer?
}
