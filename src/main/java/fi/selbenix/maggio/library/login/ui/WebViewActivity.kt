/*
 * Shows a page in a WebView and watches its navigations for a URL that starts with the login URL
 * scheme string. When one appears, the activity stores that URL as the intent's data, returns the
 * intent with KEY_LOGIN_RESULT_CODE and finishes. Callers build the launch intent with intent().
 * Up navigation only finishes the activity and sets no result.
 */
package fi.selbenix.maggio.library.login.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.ui.OrientationControlActivity

class WebViewActivity : OrientationControlActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = intent.getStringExtra(KEY_TITLE)
        setContentView(R.layout.m_activity_web_login)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        webView = findViewById<WebView>(R.id.login_web_view)!!

        val loginUrlScheme = getString(R.string.m_login_url_scheme)

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the matched URL. Any other URL, or a
            // null one, gets the default handling.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return if ((url != null) && url.startsWith(loginUrlScheme)) {
                    onLoginUrlDetected(url)
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, url)
                }
            }
        }

        // The !! throws if the url extra is missing. intent() always puts that extra.
        webView.loadUrl(intent.getStringExtra(KEY_URL)!!)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun onLoginUrlDetected(url: String) {
        // Reuses the launch intent, so its url and title extras go back with the result alongside
        // the data.
        this.intent.data = Uri.parse(url)
        setResult(KEY_LOGIN_RESULT_CODE, this.intent)
        finish()
    }

    companion object {

        private const val KEY_URL = "url"
        private const val KEY_TITLE = "title"

        const val KEY_LOGIN_REQUEST_CODE = 23459
        const val KEY_LOGIN_RESULT_CODE = 98572345

        @JvmStatic
        fun intent(context: Context, url: String, title: String?): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                putExtra(KEY_URL, url)
                putExtra(KEY_TITLE, title)
            }
        }

    }

}
