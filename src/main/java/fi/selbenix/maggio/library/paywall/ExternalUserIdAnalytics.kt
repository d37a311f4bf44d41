/*
 * Mirrors the external user id stored in the default shared preferences into the analytics
 * attribute PublisherExternalUserId. Nothing happens until start is called, which registers a
 * change listener and publishes the current value once.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import fi.selbenix.maggio.library.event.LibraryAnalytics

object ExternalUserIdAnalytics {
    private var preferences: SharedPreferences? = null

    fun start(context: Context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Only changes to the external user id key trigger an update; each call to start registers
        // one more listener.
        preferences?.registerOnSharedPreferenceChangeListener { _, key ->
            if (key == "fi.selbenix.maggio.library.UserProfile.externalUserId") {
                updateExternalUserIdInAnalytics()
            }
        }
        updateExternalUserIdInAnalytics()
    }

    private fun updateExternalUserIdInAnalytics() {
        val externalUserId = preferences?.getString("fi.selbenix.maggio.library.UserProfile.externalUserId", null)
        // A null or empty id removes the attribute instead of sending an empty value.
        if (!externalUserId.isNullOrEmpty()) {
            LibraryAnalytics.addExternalAttributes(mapOf("PublisherExternalUserId" to externalUserId))
        } else {
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserId")
        }
    }
}
