/*
 * Activity helpers for denied access and sign-in. onAccessNotAuthorized shows a dialog only when
 * the config flag enables it. The dialog's positive button opens the configured URI with
 * ACTION_VIEW, and its negative button only dismisses the dialog. startSignInForResult opens the
 * author login screen for preview deployments and the regular login screen otherwise. JvmOverloads
 * gives Java callers overloads that leave out the uri and bundle.
 */
@file:JvmName("ActivityHelpers")

package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity
import fi.selbenix.maggio.library.util.LocaleContext

const val KEY_KEEP_CURRENT_PAGE = "keep_current_page"

fun onAccessNotAuthorized(activity: Activity, localeContext: LocaleContext) {
    val resources = activity.resources

    if (activity.resources.getBoolean(R.bool.m_config_no_auth_dialog_enabled)) {
        AlertDialog.Builder(activity)
                .setTitle(localeContext.getString(R.string.ui_no_issue_auth_dialog_title))
                .setMessage(localeContext.getString(R.string.ui_no_issue_auth_dialog_message))
                .setNegativeButton(localeContext.getString(R.string.ui_no_issue_auth_dialog_close_button), null)
                .setPositiveButton(localeContext.getString(R.string.ui_no_issue_auth_dialog_ok_button)) { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.m_config_no_auth_dialog_ok_uri)))
                    activity.startActivity(intent)
                }.show()
    }
}

@JvmOverloads
fun startSignInForResult(activity: Activity, uri: Uri? = null, bundle: Bundle? = null) {
    val intent = if (LibraryDeployment.INSTANCE.isPreview) {
        Intent(Intent.ACTION_VIEW, uri, activity, AuthorLoginActivity::class.java)
    } else {
        Intent(Intent.ACTION_VIEW, uri, activity, LoginActivity::class.java)
    }
    // Extras are added only when a bundle is given, and a null uri leaves the intent without data.
    if (bundle != null) intent.putExtras(bundle)
    // The result comes back to this activity's onActivityResult with request code 1.
    activity.startActivityForResult(intent, 1)
}
