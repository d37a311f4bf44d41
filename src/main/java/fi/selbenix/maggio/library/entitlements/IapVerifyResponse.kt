/*
 * Parses the iapverify JSON reply into lists of single products and subscriptions. The companion's
 * response catches and logs any parse failure and returns null, while the internal
 * iapVerifyResponse throws, so callers choose between a nullable result and an exception. Missing
 * top-level arrays become empty lists. An entry that lacks receipt, result or a required field
 * makes org.json throw, which fails the whole parse.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.richiekit.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

class IapVerifyResponse(val singles: List<SingleProduct>, val subscriptions: List<SubscriptionProduct>) {
    companion object {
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

internal fun iapVerifyResponse(json: String): IapVerifyResponse {
    val root = JSONObject(json)

    val singles = parseSingles(root.optJSONArray("singles"))
    val subscriptions = parseSubscriptions(root.optJSONArray("subscriptions"))

    return IapVerifyResponse(singles, subscriptions)
}

/**
 * Parse a JSON list of singles, skipping entries whose result has an error.
 */
private fun parseSingles(jsonArray: JSONArray?): List<SingleProduct> {
    if (jsonArray == null) return emptyList()

    val result = mutableListOf<SingleProduct>()
    for (i in 0 until jsonArray.length()) {
        val entitlementJson = jsonArray.getJSONObject(i)
        val receipt = entitlementJson.getJSONObject("receipt")
        val innerResult = entitlementJson.getJSONObject("result")
        // An entry counts as failed only when its error key holds a non-null value; org.json's
        // isNull also returns true when the key is absent.
        val hasError = !innerResult.isNull("error")
        if (!hasError) {
            val productId = receipt.getString("productId")
            result.add(SingleProduct(productId))
        }
    }
    return result
}

/**
 * Parse a JSON list of in-app purchase subscriptions, skipping entries with an error and expired ones.
 */
private fun parseSubscriptions(jsonArray: JSONArray?): List<SubscriptionProduct> {
    if (jsonArray == null) return emptyList()

    val result = mutableListOf<SubscriptionProduct>()
    for (i in 0 until jsonArray.length()) {
        val entitlementJson = jsonArray.getJSONObject(i)
        val receipt = entitlementJson.getJSONObject("receipt")
        val innerResult = entitlementJson.getJSONObject("result")

        val hasError = !innerResult.isNull("error")
        if (!hasError) {
            val info = innerResult.getJSONObject("info")
            val subscription = SubscriptionProduct(
                receipt.getString("productId"),
                Date(info.getLong("start")),
                Date(info.getLong("end")),
                receipt.getString("purchaseToken"),
                receipt.getString("orderId"),
                receipt.toString()
            )
            // Entries whose hasExpired is true are dropped here, so the list holds only
            // subscriptions not flagged as expired at parse time.
            if (!subscription.hasExpired) {
                result.add(subscription)
            }
        }
    }

    return result
}
