/*
 * Applies a parsed authorization response to app state and classifies the outcome. Product access
 * information and analytics attributes are stored whenever they are present. The token, display
 * name and alert are stored only when usePredefinedCredentials is non-null. That same flag,
 * together with the authenticated and loginCredentialsAuthorized flags, picks the Result.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.SharedPreferences
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.PublisherData
import fi.selbenix.maggio.library.ui.ProductAccessInformationProvider
import org.json.JSONObject

class DistAuthorizationResponseProcessor(
    private val sharedPreferences: SharedPreferences,
    private val userProfile: UserProfile
) {

  private val productAccessInformationProvider = ProductAccessInformationProvider.INSTANCE

  enum class Result { OK, BAD_CREDENTIALS, NO_AUTH_FOR_CREDENTIALS, DID_NOT_AUTHENTICATE }

  @JvmOverloads
  fun processResponse(response: DistAuthorizationResponse, usePredefinedCredentials: Boolean? = false): Result {
    // Always check updated PAI
    response.productAccessInformation?.let {
      productAccessInformationProvider.productAccessInformation = it
    }

    response.analyticsAttributes?.let { jsonAnalytics: JSONObject ->
      sharedPreferences.edit()
          .putString("global_attributes", jsonAnalytics.toString())
          .apply()

      LibraryAnalytics.setExtraGlobalAttributes(jsonAnalytics)
    }

    // This let runs for false as well as for true, so only a null flag skips the storing and
    // returns OK straight away. A Kotlin call with no second argument passes false.
    usePredefinedCredentials?.let {
      response.token?.let { token ->
        if (!token.isBlank()) {
          sharedPreferences.edit().putString("maggio-token", token).apply()
        }
      }

      response.userDisplayName?.let { displayName ->
        if (!displayName.isBlank()) {
          userProfile.publisherData = PublisherData(displayName)
        }
      }

      response.alertDescription?.let {
        userProfile.issuesJsonAlertConfiguration = it
      }

      // Example: with the flag true, authenticated true and loginCredentialsAuthorized false, this
      // check is skipped and the next one returns NO_AUTH_FOR_CREDENTIALS; when all three are
      // true, the block falls through to OK.
      if (usePredefinedCredentials && !response.authenticated) {
        return@processResponse DistAuthorizationResponseProcessor.Result.BAD_CREDENTIALS
      }

      if (usePredefinedCredentials && response.authenticated && !response.loginCredentialsAuthorized) {
        return@processResponse DistAuthorizationResponseProcessor.Result.NO_AUTH_FOR_CREDENTIALS
      }

      if (!usePredefinedCredentials) {
        return@processResponse DistAuthorizationResponseProcessor.Result.DID_NOT_AUTHENTICATE
      }
    }

    return DistAuthorizationResponseProcessor.Result.OK
  }
}
