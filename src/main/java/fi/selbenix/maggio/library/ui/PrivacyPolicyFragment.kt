/*
 * Shows a privacy policy HTML file from the asset pack in a WebView and turns the page's
 * app-callback links into a consent choice. newInstance stores the file name and the closeable
 * flag in the arguments, onCreate reads them back, and onCreateView loads the file and installs a
 * WebViewClient. That client records consent and logs an analytics event for "/allow" and
 * "/disallow", and passes any other link to an external URL opener. Choosing, pressing the close
 * button or lacking the file all go through close(), which asks the shared navigation coordinator
 * to remove this fragment.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEvent
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentHolder
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.richiekit.CommonIntentLauncher
import java.io.File

internal class PrivacyPolicyFragment : Fragment() {
    private var closeable: Boolean = false
    private lateinit var fileName: String

    private val privacyPolicyConsentHolder = PrivacyPolicyConsentHolder
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val navigationCoordinator = NavigationCoordinatorHolder.navigationCoordinator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a file name the fragment asks to be closed and returns early, so closeable is
        // never read and stays false.
        fileName = arguments?.getString(POLICY_FILE_NAME_KEY) ?: run {
            close()
            return
        }

        closeable = arguments?.getBoolean(CLOSEABLE_KEY) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.m_closeable_webview_with_toolbar, container, false)
        val webView = root.findViewById<WebView>(R.id.m_closeable_webview)!!

        // The asset pack may be absent or may not hold the file; in that case the fragment asks to
        // be closed and returns the inflated layout with nothing loaded.
        val file: File? = AssetPackHolder.assetPack?.getFile(fileName)
        if (file == null) {
            close()
            return root
        }

        webView.loadUrl(file.toURI().toURL().toString())

        // The consent object is read once, when the view is built; if it is null, the allow and
        // disallow links still log the event and close but store no choice.
        val privacyPolicyConsent = privacyPolicyConsentHolder.privacyPolicyConsent
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                val appCallbackPrefix = "app-callback://"
                when (url.removePrefix(appCallbackPrefix)) {
                    "/allow" -> {
                        privacyPolicyConsent?.hasConsent = true
                        LibraryAnalytics.write(LibraryEvent.create("Did dismiss privacy policy consent dialog with consent"))
                        close()
                        return true
                    }
                    "/disallow" -> {
                        privacyPolicyConsent?.hasConsent = false
                        LibraryAnalytics.write(LibraryEvent.create("Did dismiss privacy policy consent dialog without consent"))
                        close()
                        return true
                    }
                }
                // Every branch returns true, so the WebView never navigates away from the policy
                // page itself, even when the fragment is detached and has no context.
                val context: Context = context ?: return true
                CommonIntentLauncher.openUrl(url, context)
                return true
            }
        }

        val closeButton = root.findViewById<Button>(R.id.m_closeable_webview_close_button)!!
        // The consent flow passes false, so the user can leave only through the allow or disallow
        // links; the policy view passes true and gets a localized close button.
        if (closeable == true) {
            closeButton.visibility = View.VISIBLE
            closeButton.text = localeContext.getString(R.string.ui_close_button)
            closeButton.setOnClickListener {
                close()
            }
        } else {
            closeButton.visibility = View.GONE
        }

        return root
    }

    private fun close() {
        // Does nothing when no navigation coordinator is registered.
        navigationCoordinator?.closeFragment(this)
    }

    companion object {
        private const val POLICY_FILE_NAME_KEY = "POLICY_FILE_NAME_KEY"
        private const val CLOSEABLE_KEY = "CLOSEABLE_KEY"

        fun newInstance(
                fileName: String,
                closeable: Boolean,
        ): PrivacyPolicyFragment {
            val fragment = PrivacyPolicyFragment()
            val arguments = Bundle()
            arguments.putString(POLICY_FILE_NAME_KEY, fileName)
            arguments.putBoolean(CLOSEABLE_KEY, closeable)
            fragment.arguments = arguments
            return fragment
        }
    }
}
