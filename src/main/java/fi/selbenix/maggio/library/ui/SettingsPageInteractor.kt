/*
 * Carries out the settings page's actions for one activity: sign-in and sign-out, account
 * switching, purchase restore, navigation, debug info and moving data storage. The constructor
 * binds a billing connection to the activity, and onDestroy must be called to unbind it.
 * Collaborators are read once from holders and singletons at construction. Changing the storage
 * location asks for confirmation in a dialog. The companion then wipes data under the old
 * location, stores the new one and restarts the process.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.widget.Toast

import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.operations.RestorePurchases
import fi.selbenix.maggio.library.entitlements.DistEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.login.ui.WebViewActivity
import fi.selbenix.maggio.library.model.AppInfoProviderHolder
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity
import fi.selbenix.maggio.library.preview.util.AuthorUtils
import fi.selbenix.maggio.library.provider.LibraryContract
import fi.selbenix.maggio.library.service.IssueDownloader
import fi.selbenix.maggio.library.service.LibrarySync
import fi.selbenix.maggio.library.util.DataStorage
import fi.selbenix.maggio.library.util.DebugInfoSender
import fi.selbenix.maggio.library.util.IOUtils
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.StorageOption

class SettingsPageInteractor(private val activity: Activity, private val librarySync: LibrarySync) {

  private val billingServiceConnector: BillingServiceConnector
  private val localeContext: LocaleContext
  private val issueDownloader: IssueDownloader
  /**
   * May be null. Every use goes through a safe call, so the paywall sign-in and the navigation
   * actions silently do nothing without a coordinator.
   */
  private val navigationCoordinator: NavigationCoordinator?
  private val debugInfoSender: DebugInfoSender
  private val screenTracker: ScreenTracker
  /**
   * Nullable as well. Only sign-out uses it, and only outside preview deployments.
   */
  private val distEntitlementsProvider: DistEntitlementsProvider?

  init {
    this.billingServiceConnector = BillingServiceConnector(object : BillingServiceConnector.ServiceConnectionListener {
      override fun onServiceConnected() {
        // Nothing to do once the billing service is connected.
      }
    })

    this.localeContext = LocaleContextHolder.INSTANCE.localeContext
    this.issueDownloader = IssueDownloader.INSTANCE
    this.navigationCoordinator = NavigationCoordinatorHolder.navigationCoordinator
    this.debugInfoSender = DebugInfoSender(activity)
    this.screenTracker = ScreenTrackerHolder.screenTracker
    this.distEntitlementsProvider = DistEntitlementsProviderHolder.distEntitlementsProvider
    // Stays bound for the life of this object, and onDestroy is the matching unbind.
    this.billingServiceConnector.bind(activity)
  }

  // ####################################################################
  // Public API

  fun onDestroy() {
    billingServiceConnector.unbind(activity)
  }

  fun doSignIn() {
    SettingsPageAnalyticsHelper.onUserTouchedLoginButton()

    // The paywall path opens a modal sign-in through the coordinator. Otherwise the screen change
    // is recorded before sign-in is started for a result.
    if (showPaywallLoginView()) {
      navigationCoordinator?.showModalSignInView()
    } else {
      screenTracker.currentScreenChanged("UserWantsToSignIn")
      startSignInForResult(activity)
    }
  }

  private fun showPaywallLoginView(): Boolean = this.firstLoginViewItemIsPaywallSignIn()

  private fun firstLoginViewItemIsPaywallSignIn(): Boolean {
    // Builds a fresh UserProfile on each call. A null anywhere in the chain (profile, app config
    // or login view configuration) gives false.
    val config = UserProfile.newInstance(activity)?.appConfig?.loginViewConfiguration
    return (config != null) && config.isPaywallSignInConfiguration
  }

  /**
   * The logout page is started first, while the profile still holds its app config. The cache
   * directory is resolved from the profile's storage location. In preview deployments the dist
   * entitlements provider is skipped, author data is cleaned up and sign-in starts again at once.
   */
  fun doSignOut(userProfile: UserProfile) {
    SettingsPageAnalyticsHelper.onUserTouchedLogoutButton()
    startLogoutActivityIfNeeded(userProfile)
    this.librarySync.cancelUpdates()
    this.issueDownloader.deleteAllIssues()
    LibraryAnalytics.setSignedIn(false)
    AppInfoProviderHolder.appInfoProvider?.signedIn = false
    userProfile.clearAuthorization()
    if (EntitlementsWorkerEntitlementsProviderHolder.isConfigured) {
      EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider().userSignOut()
    }
    IOUtils.deleteDirQuietlyInBackground(DataStorage.issuesCacheDir(activity, userProfile.storageLocation()))
    if (!LibraryDeployment.INSTANCE.isPreview) {
      distEntitlementsProvider?.onSignOut()
    }
    if (LibraryDeployment.INSTANCE.isPreview) {
      AuthorUtils.cleanUp(activity)
      startSignInForResult(activity)
    }
  }

  private fun startLogoutActivityIfNeeded(userProfile: UserProfile) {
    // A web view is opened only when the app config has a logout URL; otherwise nothing is shown.
    userProfile.appConfig?.logoutUrl?.let {
      activity.startActivity(WebViewActivity.intent(activity, it, localeContext.getString(R.string.ui_sign_out_button_title)))
    }
  }

  fun doSwitchAccounts() {
    val intent = Intent(activity, AccountPickerActivity::class.java)
    activity.startActivity(intent)
    // Finishing after launching the picker removes settings from the back stack.
    activity.finish()
  }

  fun doRestorePurchases(issueSync: IssueSync) {
    // On success the returned purchase info string is handed to issueSync to sync issues again. On
    // failure only a toast is shown.
    this.billingServiceConnector.restorePurchasesForDist(activity, object : RestorePurchases.RestorePurchasesResult {
      override fun restoredSuccessfully(purchaseInfo: String) {
        Toast.makeText(activity, localeContext.getString(R.string.ui_restore_successful), Toast.LENGTH_LONG).show()
        issueSync.syncIssues(purchaseInfo)
      }

      override fun restoreFailed() {
        Toast.makeText(activity, localeContext.getString(R.string.ui_detail_error_restore), Toast.LENGTH_LONG).show()
      }
    })
  }

  fun doShowPrivacyPolicy() {
    this.navigationCoordinator?.showPrivacyPolicyFragment()
  }

  fun doSendDebugInfo() {
    debugInfoSender.sendDebugInfo()
  }

  fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, cancelCallback: SettingsPageFragment.CancelCallback) {
    if (storageLocation == userProfile.storageLocation()) {
      // No need to change to the same location again
      return
    }
    val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
    builder.setTitle(this.localeContext.getString(R.string.ui_data_storage_alert_title))
    builder.setMessage(this.localeContext.getString(R.string.ui_data_storage_alert_message))
    // Confirming runs the companion version, which wipes data and ends the process. The negative
    // button and a cancelled dialog both report through cancelCallback.
    builder.setPositiveButton(this.localeContext.getString(R.string.ui_data_storage_alert_positive), { dialog, id -> SettingsPageInteractor.setStorageLocation(userProfile, storageLocation, activity) })
    builder.setNegativeButton(this.localeContext.getString(R.string.ui_data_storage_alert_negative), { dialog, id -> cancelCallback.onCancel() })
    builder.setOnCancelListener { cancelCallback.onCancel() }
    // A failure to show the dialog is only logged, and neither callback runs then.
    try {
      builder.create().show()
    } catch (e: Exception) {
      Log.error(e)
    }
  }

  fun doShowPushNotificationSettings() {
    navigationCoordinator?.showPushNotificationSettingsUI()
  }

  fun openLegalInformationActivity() {
    val intent = Intent(activity, LegalInformationActivity::class.java)
    activity.startActivity(intent)
  }

  companion object {

    // ####################################################################
    // Public API

    @JvmStatic
    fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, activity: Activity) {
      // Runs before the new location is stored, so the cache directory resolved inside is the
      // old location's. restartApp must come last because it ends the process.
      clearAndDeleteAppData(userProfile, activity)
      userProfile.setStorageLocation(storageLocation)
      restartApp(activity)
    }

    // ####################################################################
    // Private API

    private fun clearAndDeleteAppData(profile: UserProfile, activity: Activity) {
      // This is still the old location, because the caller has not stored the new one yet. A null
      // directory is logged and skipped, while the row deletion and ETag clearing still run.
      val issuesCacheDir = DataStorage.issuesCacheDir(activity, profile.storageLocation())
      when (issuesCacheDir) {
        null -> Log.error("issues cache dir is null for some reason")
        else -> Helpers.deleteDirectory(issuesCacheDir)
      }

      // Null selection and arguments delete every row under LibraryContract.ALL.
      activity.contentResolver.delete(LibraryContract.ALL, null, null)
      profile.clearETags()
    }

    private fun restartApp(context: Context) {
      // With FLAG_CANCEL_CURRENT, any pending intent left earlier under this request code is
      // cancelled and replaced.
      val PENDING_INTENT_ID = 123456
      val restartIntent = Intent(context, LaunchActivity::class.java)
      val intent = PendingIntent.getActivity(context, PENDING_INTENT_ID, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      // Schedules LaunchActivity 100 ms ahead on the wall clock. System.exit then ends the
      // process, so the alarm starts the app again fresh.
      alarmManager[AlarmManager.RTC, System.currentTimeMillis() + 100] = intent
      System.exit(0)
    }
  }

}
