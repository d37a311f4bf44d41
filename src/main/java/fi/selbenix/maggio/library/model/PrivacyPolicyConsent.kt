package fi.selbenix.maggio.library.model

import android.content.SharedPreferences

import java.lang.ref.WeakReference

/**
 * Stored keys include privacyPolicyVersion, so a new version starts with no choice and zero asks.
 */
class PrivacyPolicyConsent(
    private val sharedPreferences: SharedPreferences,
    private val nagCount: Int,
    private val privacyPolicyVersion: Int
) {
    /**
     * Weak references let listeners be collected; cleared entries are skipped, never removed.
     */
    private val listeners = mutableListOf<WeakReference<PrivacyPolicyConsentListener>>()

    /**
     * Helper variable to know if we should ask for user's consent choice.
     */
    val needsConsentChoice: Boolean
        get() {
            // A stored choice, even false, ends asking.
            if (userConsentValue() != null) {
                return false
            }

            // The user has no explicit choice. If no nag count is set, always ask
            if (nagCount <= 0) {
                return true
            }

            // With nagCount 3, asks happen while timesAsked is 0, 1 or 2.
            return timesAsked() < nagCount
        }

    private fun timesAsked(): Int {
        return sharedPreferences.getInt(timesAskedKey(), 0)
    }

    /**
     * Records that the user was asked for consent.
     */
    fun didAskForConsent() {
        val timesAsked = timesAsked()
        sharedPreferences.edit().putInt(timesAskedKey(), timesAsked + 1).apply()
    }

    /**
     * The user's current stored choice.
     */
    var hasConsent: Boolean
        get() = userConsentValue() ?: false
        set(value) {
            // Compare before writing. A missing choice reads as false, so storing false first
            // notifies nobody.
            val notify = value != hasConsent
            sharedPreferences.edit().putBoolean(consentKey(), value).apply()
            if (notify) {
                for (weakListener in listeners) {
                    val listener = weakListener.get()
                    listener?.onPrivacyPolicyChanged(value)
                }
            }
        }

    /**
     * Add a listener to get a callback when consent changes.
     */
    fun addListener(listener: PrivacyPolicyConsentListener) {
        for (weakListener in listeners) {
            // Identity match, so an equal but distinct listener is still added.
            if (weakListener.get() === listener) {
                // We already have this listener, don't add it
                return
            }
        }

        listeners.add(WeakReference(listener))
    }

    private fun userConsentValue(): Boolean? =
        if (sharedPreferences.contains(consentKey())) {
            // contains() separates no choice from a stored false.
            sharedPreferences.getBoolean(consentKey(), false)
        } else {
            null
        }

    private fun consentKey(): String {
        return consentKey(privacyPolicyVersion)
    }

    private fun consentKey(version: Int): String {
        return "MaggioPrivacyPolicyConsent-$version"
    }

    private fun timesAskedKey(): String {
        return timesAskedKey(privacyPolicyVersion)
    }

    private fun timesAskedKey(version: Int): String {
        return "MaggioPrivacyPolicyConsentAskCount-$version"
    }

    interface PrivacyPolicyConsentListener {
        fun onPrivacyPolicyChanged(consent: Boolean)
    }
}
