/*
 * Reads every owned in-app product and subscription from the billing service on a background
 * thread and reports them once through a result callback. fetchAllPurchases runs an AsyncTask
 * whose background step calls fetchPurchases once for "inapp" and once for "subs". onPostExecute
 * then hands the result, or the failure, to the callback on the main thread. fetchPurchases pages
 * through getPurchases using continuation tokens and parses each purchase JSON string with Gson.
 */
@file:JvmName("FetchAllPurchases")

package fi.selbenix.maggio.library.billing.operations

import android.annotation.SuppressLint
import android.os.AsyncTask

import com.android.vending.billing.IInAppBillingService
import com.google.gson.Gson

import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.richiekit.Log

@SuppressLint("StaticFieldLeak")
fun fetchAllPurchases(billingService: IInAppBillingService, packageName: String, fetchAllPurchasesResult: FetchAllPurchasesResult) {
    object : AsyncTask<Void, Void, InAppPurchaseDescriptions?>() {
        override fun doInBackground(vararg params: Void?): InAppPurchaseDescriptions? {
            try {
                val gson = Gson()
                val productPurchases = fetchPurchases(gson, billingService, packageName, "inapp")
                val subsPurchases = fetchPurchases(gson, billingService, packageName, "subs")

                // Both lists are needed. If either query returns null, or anything throws, the
                // result is null and fetchFailed is called.
                return if (productPurchases != null && subsPurchases != null) {
                    InAppPurchaseDescriptions(productPurchases, subsPurchases)
                } else null
            } catch (e: Exception) {
                Log.error(e)
                return null
            }
        }

        override fun onPostExecute(result: InAppPurchaseDescriptions?) {
            if (result != null) {
                fetchAllPurchasesResult.fetchedSuccessfully(result)
            } else {
                fetchAllPurchasesResult.fetchFailed()
            }
        }
    }.execute(null)
}

private fun fetchPurchases(gson: Gson, service: IInAppBillingService, packageName: String, productType: String): List<InAppBillingPurchase>? {
    val purchases = ArrayList<InAppBillingPurchase>()
    var continuationToken: String? = null
    do {
        // A null bundle on any page makes the whole query return null, so a partial list is never
        // reported as a success.
        val skuDetails = service.getPurchases(3, packageName, productType, continuationToken) ?: return null
        val responseList = skuDetails.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
        responseList?.forEach {
            try {
                // A string that fails to parse is logged and skipped, and the other purchases are
                // kept.
                val purchase = gson.fromJson(it, InAppBillingPurchase::class.java)
                purchases.add(purchase)
            } catch (e: Exception) {
                Log.error(e)
            }
        }
        // The loop repeats while the service returns a token. For example, page one returns a
        // token and page two returns none, so entries from both pages are collected.
        continuationToken = skuDetails.getString("INAPP_CONTINUATION_TOKEN")
    } while (continuationToken != null)
    return purchases
}
