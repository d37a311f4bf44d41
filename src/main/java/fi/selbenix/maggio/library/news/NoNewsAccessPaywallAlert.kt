/*
 * Shows a cancelable no-access alert, using the paywall configuration's title and text when
 * present and the localized defaults otherwise.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.model.NoNewsAccessPaywallConfiguration
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.richiekit.Log

fun showNoNewsAccessPaywallAlert(
        context: Context,
        localeContext: LocaleContext,
        configuration: NoNewsAccessPaywallConfiguration?,
        showSignInButton: Boolean,
        showLoginCallbacks: SignInCallbacks?
) {
    val builder = AlertDialog.Builder(context)
    // Title and text fall back separately, so a configuration with only a title still gets the
    // default message.
    val title = configuration?.title ?: localeContext.getString(R.string.ui_news_no_access_title)
    val text = configuration?.text ?: localeContext.getString(R.string.ui_news_no_access_message)
    builder.setTitle(title)
    builder.setMessage(text)
    builder.setCancelable(true)

    // Without callbacks, the sign-in button only closes the dialog.
    if (showSignInButton) {
        builder.setNeutralButton(localeContext.getString(R.string.ui_login_sign_in), DialogInterface.OnClickListener { _, _ ->
            showLoginCallbacks?.showLogin()
        })
    }

    // Any exception from creating or showing the dialog is logged, not thrown.
    try {
        val dialog = builder.create()
        dialog.show()
    } catch (e: Exception) {
        Log.error(e)
    }
}
