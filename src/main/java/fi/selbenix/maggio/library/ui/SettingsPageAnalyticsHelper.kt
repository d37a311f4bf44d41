/*
 * Turns settings-page actions into analytics events. Each function builds a LibraryEvent from a
 * fixed name and passes it straight to LibraryAnalytics.write, and no state is kept between calls.
 * The offline-download change is the only event that carries an attribute: a lowercase label
 * chosen from the new mode.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEvent
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode

object SettingsPageAnalyticsHelper {

  // ############################
  // Event Names

  private const val SETTINGS_OPEN = "Settings: open"
  private const val SETTINGS_LOGIN = "Settings: login"
  private const val SETTINGS_LOGOUT = "Settings: logout"

  private const val SETTINGS_OFFLINE_DOWNLOAD_SETTINGS_CHANGED =
      "Settings: offline download setting changed"

  // ############################
  // Event Attributes

  private const val ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS = "NewOfflineDownloadSetting"

  // ############################

  @JvmStatic
  fun onUserOpenedSettings() {
    LibraryAnalytics.write(LibraryEvent.create(SETTINGS_OPEN))
  }

  @JvmStatic
  fun onUserTouchedLoginButton() {
    LibraryAnalytics.write(LibraryEvent.create(SETTINGS_LOGIN))
  }

  @JvmStatic
  fun onUserTouchedLogoutButton() {
    LibraryAnalytics.write(LibraryEvent.create(SETTINGS_LOGOUT))
  }

  @JvmStatic
  fun onOfflineDownloadSettingChanged(offlineSetting: NewsOfflineDownloadMode) {
    val event = LibraryEvent.create(SETTINGS_OFFLINE_DOWNLOAD_SETTINGS_CHANGED)

    // The when is used as an expression with no else branch, so it must cover every mode, and a
    // new mode will not compile until it gets a label. For example, WIFI records
    // NewOfflineDownloadSetting = "wifi".
    val eventWithAttributes = when (offlineSetting) {
      NewsOfflineDownloadMode.NEVER -> event.withAttribute(ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS, "never")
      NewsOfflineDownloadMode.WIFI -> event.withAttribute(ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS, "wifi")
      NewsOfflineDownloadMode.ALWAYS ->  event.withAttribute(ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS, "always")
    }

    LibraryAnalytics.write(eventWithAttributes)
  }

}
