package fi.selbenix.maggio.library.paywall

import android.content.SharedPreferences
import android.view.ViewGroup

import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.IssueAccess
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder

private const val WELCOME_VIEW_SHOWN_ONCE_PREF_KEY = "welcome_view_shown_once_key"

/**
 * This class is responsible of the management and appearance of the welcome (paywall) screen.
 * It controls the de appearance of the welcome screen under determined conditions and also
 * register the first appearance of it by storing a flag in the shared user preferences.
 */
internal class WelcomeViewPresenter(
    htmlProvider: NewsPaywallHtmlProvider,
    containerView: ViewGroup,
    private val preferences: SharedPreferences,
    manager: PurchaseManager,
    context: PaywallIapContext,
    private val paywall: NewsPaywall?
) {

    private val purchaseFlowViewPresenter: PurchaseFlowViewPresenter

    private val welcomeViewInteractor: PurchaseFlowInteractor

    private var closeCallback: (() -> Unit)?

    init {
        closeCallback = null
        // Construction fails with an exception when no welcome screen file is available, so
        // callers must be ready for it.
        val file = htmlProvider.welcomeScreenFile ?: throw Exception("welcome view file not found")
        purchaseFlowViewPresenter = PurchaseFlowViewPresenter(htmlProvider, file, containerView,
                paywall, context,
                { MultiEntitlementsProviderHolder.getMultiEntitlementsProvider().accessToEverything().stringValue })
        // On close the shown flag is saved before the callback runs. The callback is then cleared
        // so it fires at most once for each presentation.
        welcomeViewInteractor = PurchaseFlowInteractor(purchaseFlowViewPresenter, manager, context) {
            saveCloseState()
            closeCallback?.invoke()
            closeCallback = null
        }
        purchaseFlowViewPresenter.listener = welcomeViewInteractor
    }

    /**
     * This is a condition that determines if the first appearance of the welcome (paywall)
     * is needed by checking if the user has access to the content of the issue and if the
     * user has ever seen the welcome screen.
     */
    fun needsToShowWelcomeScreen() : Boolean {
        val viewedWelcomeScreen = preferences.getBoolean(WELCOME_VIEW_SHOWN_ONCE_PREF_KEY, false)
        var userHasAccess = false
        // With no paywall the user counts as having no access, so only the stored flag decides.
        paywall?.let { userHasAccess = it.hasAccessToEverything() == IssueAccess.HAS_ACCESS }
        return !viewedWelcomeScreen && !userHasAccess
    }

    /**
     * This method displays the welcome (paywall) screen under the determined condition:
     * the presentation view needs to show {@link #needsToShowWelcomeScreen()}.
     *
     * @param callback A callback that is called when the presentation view ends its presentation.
     */
    fun opportuneTimeToDisplayWelcomeView(callback: () -> Unit) {
        // The callback is stored only when the screen is shown. Otherwise it is never invoked.
        if (needsToShowWelcomeScreen()) {
            this.closeCallback = callback
            purchaseFlowViewPresenter.presentView()
        }
    }

    /**
     * This method could be called by the host application when the purchases where retrieved.
     */
    fun notifyOnRestoredPurchases() {
        purchaseFlowViewPresenter.onRestorePurchases()
        // Restoring purchases marks the screen as seen even if it was never shown or closed.
        saveCloseState()
    }

    /**
     * This method register in the preferences the fact that the user has already seen the welcome screen.
     */
    private fun saveCloseState() {
        // apply() writes asynchronously. A read right after returns the new value, but a crash
        // before the write finishes could lose it.
        preferences.edit().putBoolean(WELCOME_VIEW_SHOWN_ONCE_PREF_KEY, true).apply()
    }
}
