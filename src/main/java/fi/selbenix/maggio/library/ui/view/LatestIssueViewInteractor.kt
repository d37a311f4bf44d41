/*
 * Turns the current issue, the user's sign-in state and the entitlement and product-access data
 * into a button view model for the latest-issue view, and pushes it to viewModelListener whenever
 * any of these changes. The issue setter, the app config, product-access and entitlement callbacks
 * and the download callbacks all end by rebuilding the model through the viewModel getter, so each
 * push is computed from current state. Button clicks go to interactionListener with the issue
 * captured when the model was built. isDownloading is the only state kept between builds: download
 * callbacks for the issue's uri set and clear it, and assigning an issue with a different uri
 * clears it.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.View

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.IssueAccess
import fi.selbenix.maggio.library.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.ui.DatabaseIssue
import fi.selbenix.maggio.library.ui.ProductAccessInformation
import fi.selbenix.maggio.library.ui.ProductAccessInformationProvider
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.ProgressChangeHandler

internal class LatestIssueViewInteractor(context: Context) : UserProfile.AppConfigListener, IssueAccessInformationProvider.Listener, ProductAccessInformationProvider.UpdateListener, ProgressChangeHandler.SimpleListener {
    /**
     * Assigning an issue with a different uri clears isDownloading, since that state belonged to
     * the previous issue; the same uri keeps it, and every assignment pushes a freshly built model
     * if a listener is set.
     */
    var issue: DatabaseIssue? = null
        set(value) {
            if (value?.uri != field?.uri) isDownloading = false
            field = value
            val vmListener: LatestIssueViewInteractorViewModelListener? = viewModelListener
            if (vmListener != null) {
                vmListener.onViewModelUpdate(viewModel)
            }
        }
    var interactionListener: LatestIssueViewInteractionListener? = null

    var viewModelListener: LatestIssueViewInteractorViewModelListener? = null
    /**
     * Changed by the download callbacks only when the callback's uri matches the current issue's
     * uri.
     */
    private var isDownloading = false

    private val userProfile: UserProfile
    private val localeContext: LocaleContext
    private val productAccessInformationProvider: ProductAccessInformationProvider
    private val entitlementsProvider: MultiEntitlementsProvider

    init {
        // checkNotNull throws IllegalStateException when no profile can be created, so
        // construction fails instead of keeping a null profile.
        userProfile = checkNotNull(UserProfile.newInstance(context)) { "could not get userprofile" }
        localeContext = LocaleContextHolder.INSTANCE.localeContext
        productAccessInformationProvider = ProductAccessInformationProvider.INSTANCE
        entitlementsProvider = MultiEntitlementsProviderHolder.getMultiEntitlementsProvider()
        userProfile.addAppConfigListener(this)
        productAccessInformationProvider.setUpdateListener(this)
        entitlementsProvider.addAccessInformationUpdatesListener(this)
    }

    /**
     * Removes the listener that the long-lived entitlements provider holds; the app config listener
     * is held weakly, and the product access provider keeps only its latest listener.
     */
    fun dispose() {
        entitlementsProvider.removeAccessInformationUpdatesListener(this)
    }

    /**
     * Rebuilt on every read. With no issue it returns no message and no buttons. With access it
     * offers one read, cancel or download button. Signed in without access, it adds a message and
     * an optional action link. Without access, it may add sign-in and purchase buttons.
     */
    private val viewModel: LatestIssueButtonsViewModel
        get() {
            val buttons: ArrayList<LatestIssueButtonViewModel> = ArrayList()
            val entry = issue ?: return LatestIssueButtonsViewModel(null, buttons)

            var infoMessageString: String? = null
            val issueAccess: IssueAccess = entitlementsProvider.accessToIssue(entry)
            val hasAccess = issueAccess == IssueAccess.HAS_ACCESS
            val isNotSignedIn = !userProfile.isAuthenticated

            // A signed-out user without access gets no message here, only the sign-in or purchase
            // buttons below.
            val signedInWithoutAccess = !hasAccess && !isNotSignedIn

            if (signedInWithoutAccess) {
                val productTag = entry.productTag
                val productAccessDescription = getProductAccessDescription(productTag, productAccessInformationProvider)
                infoMessageString = getNoAccessToIssueString(productAccessDescription, entry, userProfile, localeContext)
                val actionButton = getNoAccessActionButton(productAccessDescription)
                if (actionButton != null) {
                    buttons.add(actionButton)
                }
            }
            if (hasAccess) {
                // Order matters: a READY issue shows the read title even while isDownloading is
                // set, and otherwise a running download shows the cancel title; all three titles
                // share the same click handler.
                val string = when {
                    "READY" == entry.processState -> localeContext.getString(R.string.ui_read_issue_button_title)
                    isDownloading -> localeContext.getString(R.string.ui_notif_download_action_cancel)
                    else -> localeContext.getString(R.string.ui_download_issue_button_title)
                }
                buttons.add(LatestIssueButtonViewModel(string, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        interactionListener?.onReadOrDownloadIssue(entry)
                    }

                }, 0))
            } else {
                if (userProfile.isUserLoginEnabled && userProfile.hasLoginViewConfiguration()) {
                    if (isNotSignedIn) {
                        buttons.add(LatestIssueButtonViewModel(localeContext.getString(R.string.ui_library_menu_sign_in), object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                interactionListener?.onSignIn(entry)
                            }

                        }, 0))
                    }
                }
                if (userProfile.isIapEnabled()) {
                    val numProducts = numProducts
                    val hasProducts = numProducts > 0
                    val hasProductsButNoIdentifier = numProducts > 0 && TextUtils.isEmpty(entry.singleProductIdentifier) && TextUtils.isEmpty(entry.bundleProductIdentifier)
                    // Taken together the condition holds exactly when numProducts is above zero,
                    // including an issue with only subscription identifiers; the title comes from
                    // the app config when set, else the default string.
                    if (hasProducts || hasProductsButNoIdentifier) {
                        val appConfig = userProfile.appConfig
                        val buttonTitle: String = appConfig?.purchaseButtonHasOptionsTitle ?: localeContext.getString(R.string.ui_purchase_option_button_title)
                        buttons.add(LatestIssueButtonViewModel(buttonTitle, object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                interactionListener?.onShowDetail(entry)
                            }

                        }, 1))
                    }
                }
            }
            return LatestIssueButtonsViewModel(infoMessageString, buttons)
        }

    /**
     * Returns a button only when the description has both an action title and an action url; the
     * click hands that url to onOpenUrl.
     */
    private fun getNoAccessActionButton(description: ProductAccessInformation.Description?): LatestIssueButtonViewModel? {
        if (description != null) {
            val actionTitle = description.actionTitle
            val actionUrl = description.actionUrl
            if (actionTitle != null && actionUrl != null) {
                return LatestIssueButtonViewModel(actionTitle, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        interactionListener?.onOpenUrl(actionUrl)
                    }

                }, 0)
            }
        }
        return null
    }

    /**
     * Passes the current issue even when it is null, which is why onCoverClick takes a nullable
     * issue.
     */
    fun defaultActionClick() {
        interactionListener?.onCoverClick(issue)
    }

    /**
     * Also the shared refresh path for product-access and entitlement updates: it rebuilds the
     * model and pushes it when a listener is set.
     */
    override fun onAppConfigUpdated() {
        viewModelListener?.onViewModelUpdate(viewModel)
    }

    override fun onProductAccessUpdated() {
        onAppConfigUpdated()
    }

    /**
     * Counts the single, bundle and subscription identifiers of the current issue, skipping empty
     * or null ones. Example: single "a", an empty bundle and two subscription ids give 3; no issue
     * gives 0.
     */
    private val numProducts: Int
        get() {
            val entry = issue ?: return 0

            var products = 0
            if (!TextUtils.isEmpty(entry.singleProductIdentifier)) {
                products++
            }
            if (!TextUtils.isEmpty(entry.bundleProductIdentifier)) {
                products++
            }
            entry.subscriptionProductIdentifiers?.let { ids ->
                products += ids.size
            }
            return products
        }

    override fun onDownloadStart(uri: Uri) {
        if (uri == issue?.uri) {
            isDownloading = true
            viewModelListener?.onViewModelUpdate(viewModel)
        }
    }

    /**
     * Pushes only when a progress event finds isDownloading unset, such as progress arriving
     * before any start callback, so later progress ticks do not rebuild the model.
     */
    override fun onDownloadProgress(uri: Uri) {
        if (uri == issue?.uri) {
            if (!isDownloading) {
                isDownloading = true
                viewModelListener?.onViewModelUpdate(viewModel)
            }
        }
    }

    override fun onDownloadDone(uri: Uri) {
        if (uri == issue?.uri) {
            isDownloading = false
            viewModelListener?.onViewModelUpdate(viewModel)
        }
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        onAppConfigUpdated()
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {
        //Nothing to do.
    }

    /**
     * Receives each rebuilt model; builds made while no listener is set are never delivered.
     */
    internal interface LatestIssueViewInteractorViewModelListener {
        fun onViewModelUpdate(viewModel: LatestIssueButtonsViewModel)
    }

    internal interface LatestIssueViewInteractionListener {
        fun onReadOrDownloadIssue(issue: DatabaseIssue)
        fun onSignIn(issue: DatabaseIssue)
        fun onShowDetail(issue: DatabaseIssue)
        fun onCoverClick(issue: DatabaseIssue?)
        fun onOpenUrl(url: String)
    }

    companion object {
        /**
         * A message from the product-access description wins; otherwise the text is built from the
         * user name, the issue's product name and the app config template.
         */
        private fun getNoAccessToIssueString(description: ProductAccessInformation.Description?, issue: DatabaseIssue, userProfile: UserProfile, localeContext: LocaleContext): String {
            description?.message?.let {
                return it
            }

            val userName = userProfile.userName
            val displayName = issue.productName
            return getNoAccessToIssueString(userName, displayName, userProfile.appConfig, localeContext)
        }

        private fun getProductAccessDescription(productTag: String, provider: ProductAccessInformationProvider): ProductAccessInformation.Description? {
            return provider.productAccessInformation?.getDescription(productTag)
        }

        /**
         * Placeholders are replaced case-insensitively. With the default string, a non-empty
         * account gets a trailing space, so user name "reader" turns {{account}} into "reader "
         * and a null name removes it. A custom app config template gets the name without the added
         * space. A null product name becomes an empty string.
         */
        @JvmStatic
        fun getNoAccessToIssueString(userName: String?, displayName: String?, appConfig: AppConfig?, localeContext: LocaleContext): String {
            val account = userName ?: ""
            val productName = displayName ?: ""
            return if (appConfig == null || TextUtils.isEmpty(appConfig.userIsSignedInNoAccessTemplate)) {
                localeContext.getString(R.string.ui_no_access_to_issue).replace("{{account}}", if (account.isNotEmpty()) "$account " else "", true).replace("{{productname}}", productName, true)
            } else {
                appConfig.userIsSignedInNoAccessTemplate.replace("{{account}}", account, true).replace("{{productname}}", productName, true)
            }
        }
    }
}
