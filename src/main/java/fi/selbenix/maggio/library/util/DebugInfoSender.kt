/*
 * Opens an email composer addressed to a support mailbox, with the app info provider's text as the
 * body.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import fi.selbenix.maggio.library.model.AppInfoProviderHolder

class DebugInfoSender {

    private val context: Context

    constructor(context: Context) {
        this.context = context
    }

    fun sendDebugInfo() {
        // Does nothing when no app info provider is set.
        AppInfoProviderHolder.appInfoProvider
            ?.toString()
            ?.let { message ->
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.type = "message/rfc822"
                intent.data = Uri.parse("mailto:support@helpdesk.example")
                intent.putExtra(Intent.EXTRA_EMAIL, "support@helpdesk.example")
                intent.putExtra(Intent.EXTRA_SUBJECT, "Send debug info to developer")
                intent.putExtra(Intent.EXTRA_TEXT, message)
                // NEW_TASK lets this start from a non-Activity context, such as the application
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(intent)
            }
    }
}
