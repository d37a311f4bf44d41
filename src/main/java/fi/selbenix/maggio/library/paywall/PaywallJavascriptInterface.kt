/*
 * Parses the JSON messages that the paywall page's JavaScript posts, and passes sign-in, purchase
 * and restore requests to a Listener on the main thread. Each message needs a "name" field.
 * Unknown names are logged and ignored, and any JSON error is logged without reaching the
 * listener.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import fi.selbenix.richiekit.Log

import org.json.JSONException
import org.json.JSONObject

class PaywallJavascriptInterface(private val listener: Listener) {
    /**
     * The handler is bound to the main looper because WebView calls JavaScript interface methods
     * on a background thread, while listeners may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(json: String) {
        try {
            val jsonObject = JSONObject(json)
            val name = jsonObject.get("name")
            when (name) {
                "did_sign_in" -> {
                    // All three fields are read before anything is posted. If one is missing, the
                    // caught exception drops the whole sign-in and the listener hears nothing.
                    val payloadJson = jsonObject.getJSONObject("payload")

                    // Get user details from the signed in user data
                    val email = payloadJson.getString("email")
                    val userId = payloadJson.getString("userID")
                    val userToken = payloadJson.getString("userToken")

                    // Pass back along to listener on the UI thread
                    handler.post {
                        listener.onSignIn(email, userId, userToken)
                    }
                }
                "purchase_iap" -> {
                    // Here the payload is read as a plain string holding the product identifier,
                    // not as an object as it is for sign-in.
                    val payloadString = jsonObject.getString("payload")

                    // Pass back along to listener on the UI thread
                    handler.post {
                        listener.onStartPurchase(payloadString)
                    }
                }
                "restore_purchases" -> {
                    // Pass back along to listener on the UI thread
                    handler.post {
                        listener.onRestorePurchases()
                    }
                }
                else -> {
                    Log.warn("Cannot handle JSON: $json")
                }
            }
        } catch (e: JSONException) {
            Log.error(e)
        }
    }

    interface Listener {
        fun onSignIn(email: String, userId: String, userToken: String)
        fun onStartPurchase(productIdentifier: String)
        fun onRestorePurchases()
    }
}
