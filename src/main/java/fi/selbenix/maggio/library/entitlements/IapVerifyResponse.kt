package fi.selbenix.maggio.library.entitlements

import fi.selbenix.richiekit.Log

class IapVerifyResponse(val singles: List<SingleProduct>, val subscriptions: List<SubscriptionProduct>) {
    companion object {
        /**
         * Any parse exception is logged and turned into null, so callers treat bad data as absent.
         */
        fun response(data: String): IapVerifyResponse? {
            return try {
                iapVerifyResponse(data)
            } catch (exception: Exception) {
                Log.error(exception)
                null
            }
        }
    }
}
