/*
 * Decides when to show PrivacyPolicyFragment through a FragmentPresenter. The consent dialog is
 * modal and has no close button, and it appears at most once per presenter instance, only while
 * consent is still needed. The policy view can be closed and is shown on request. Both are skipped
 * when there is no consent object or another fragment is already being presented.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.model.PrivacyPolicyConsentHolder

internal class PrivacyPolicyPresenter(private val fragmentPresenter: FragmentPresenter, private val fileName: String) {
    private val privacyPolicyConsentHolder = PrivacyPolicyConsentHolder
    private var hasShownConsentDialogThisLaunch: Boolean = false

    fun opportuneTimeToDisplayConsentDialog() {
        val privacyPolicyConsent = privacyPolicyConsentHolder.privacyPolicyConsent ?: return
        if (!privacyPolicyConsent.needsConsentChoice || hasShownConsentDialogThisLaunch) {
            return
        }

        if (fragmentPresenter.isPresentingFragment()) {
            return
        }
        // The flag and didAskForConsent are set before presenting, so a repeated call in the same
        // launch returns early.
        hasShownConsentDialogThisLaunch = true
        privacyPolicyConsent.didAskForConsent()
        fragmentPresenter.presentModalFragment(PrivacyPolicyFragment.newInstance(fileName, false), "privacy consent")
    }

    fun showPrivacyPolicy() {
        privacyPolicyConsentHolder.privacyPolicyConsent ?: return
        if (fragmentPresenter.isPresentingFragment()) {
            return
        }

        fragmentPresenter.presentFragment(PrivacyPolicyFragment.newInstance(fileName, true), "privacy consent")
    }
}
