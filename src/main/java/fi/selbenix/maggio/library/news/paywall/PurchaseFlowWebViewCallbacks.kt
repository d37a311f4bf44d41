/*
 * Maps a callback URL string from the purchase-flow web view to one of a fixed set of actions. The
 * class can't be instantiated, so callers use the companion's onCallback. Matching is exact string
 * equality, so any other string, including one with a different case or an added query, yields
 * UNKNOWN.
 */
package fi.selbenix.maggio.library.news.paywall

class PurchaseFlowWebViewCallbacks private constructor() {

    enum class Callback {
        RETURN_TO_FRONT_PAGE,
        CLOSE_VIEW,
        RESET_METER,
        SIGN_IN,
        ASK_PERMISSION,
        SUBSCRIBE,
        UNKNOWN
    }

    companion object {
        fun onCallback(callback: String): Callback {
            return when (callback) {
                "maggio-callback:///iap-subscribe" -> Callback.SUBSCRIBE
                "maggio-callback:///sign-in" -> Callback.SIGN_IN
                "maggio-callback:///return-to-frontpage" -> Callback.RETURN_TO_FRONT_PAGE
                "maggio-callback:///skip-screen" -> Callback.CLOSE_VIEW
                "maggio-callback:///reset-meter" -> Callback.RESET_METER
                "maggio-callback:///ask-permission" -> Callback.ASK_PERMISSION
                else -> Callback.UNKNOWN
            }
        }
    }
}
