/*
 * Turns the Intent returned by a billing purchase flow into one callback outcome.
 * preCheckPurchaseResult reads RESPONSE_CODE into a PurchasePreCheckResult. processPurchaseForDist
 * then reports a cancel or a failure, or, for OK together with Activity.RESULT_OK, a JSON string
 * keyed by the purchase's developerPayload.
 */
@file:JvmName("ProcessPurchase")

package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.content.Intent

import fi.selbenix.richiekit.Log

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun processPurchaseForDist(resultCode: Int, data: Intent, processPurchaseResult: DistProcessPurchaseResult) {
    when (preCheckPurchaseResult(data)) {
        PurchasePreCheckResult.OK -> {
            // Purchase went through
            val dataString = data.getStringExtra("INAPP_PURCHASE_DATA")
            var distValue: String? = null
            dataString?.let {
                try {
                    val json = JSONObject(dataString)
                    val jsonArray = JSONArray()
                    jsonArray.put(json)
                    val dist = JSONObject()
                    // Example: {"productId":"a","developerPayload":"p"} becomes
                    // {"p":[{"productId":"a","developerPayload":"p"}]}. If developerPayload is
                    // missing, a JSONException is logged and distValue stays null, which leads to
                    // failure.
                    dist.put(json.getString("developerPayload"), jsonArray)

                    distValue = dist.toString()
                } catch (e: JSONException) {
                    Log.error(e)
                }
            }

            // An OK response code is not enough; the activity result code must also be RESULT_OK.
            if (distValue != null && resultCode == Activity.RESULT_OK) {
                processPurchaseResult.purchaseProcessedForDist(distValue!!)
            } else if (resultCode == Activity.RESULT_OK) {
                Log.warn("OK result, but no purchase data received.")
                processPurchaseResult.purchaseProcessingFailed()
            } else {
                Log.warn("Unknown result code: $resultCode")
                processPurchaseResult.purchaseProcessingFailed()
            }
        }
        PurchasePreCheckResult.CANCELED -> {
            processPurchaseResult.purchaseCanceled()
        }
        else -> {
            processPurchaseResult.purchaseProcessingFailed()
        }
    }
}

fun preCheckPurchaseResult(data: Intent?): PurchasePreCheckResult {
    // A null Intent or a missing extra gives -100, which maps to FAILED; fromInt also maps unknown
    // codes to FAILED.
    data?.let { requireNotNull(it) { return PurchasePreCheckResult.FAILED } }?.getIntExtra("RESPONSE_CODE", -100)?.let { responseCode ->
        return PurchasePreCheckResult.fromInt(responseCode)
    } ?: return PurchasePreCheckResult.FAILED
}
