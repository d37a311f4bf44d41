/*
 * Routes navigation requests from the library UI to presenters. Privacy policy, welcome and
 * sign-in requests go to optional presenters and do nothing when that presenter is null. Closing
 * fragments and showing push notification settings always go through the fragment presenter.
 */
package fi.selbenix.maggio.library.ui

import android.support.v4.app.Fragment

import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter

internal class NavigationCoordinator(
    private val privacyPolicyPresenter: PrivacyPolicyPresenter?,
    private val welcomeViewPresenter: WelcomeViewPresenter?,
    private val signInViewPresenter: PurchaseFlowViewPresenter?,
    private val fragmentPresenter: FragmentPresenter
) {

    fun showPrivacyPolicyFragment() {
        privacyPolicyPresenter?.showPrivacyPolicy()
    }

    /**
     * Lets the privacy policy presenter show its consent dialog if required
     */
    fun showModalPrivacyPolicyFragmentIfNeeded() {
        privacyPolicyPresenter?.opportuneTimeToDisplayConsentDialog()
    }

    fun showModalWelcomeViewIfNeeded(callback: () -> Unit) {
        welcomeViewPresenter?.opportuneTimeToDisplayWelcomeView(callback)
    }

    fun showModalSignInView() {
        signInViewPresenter?.presentView()
    }

    fun closeFragment(fragment: Fragment) {
        fragmentPresenter.closeFragment(fragment)
    }

    fun showPushNotificationSettingsUI() {
        // A new settings fragment is built on each call and handed over together with a fixed name
        // string.
        val fragment = PushNotificationSettingsFragment.newInstance()
        fragmentPresenter.presentFragment(fragment, "push notification settings")
    }
}
