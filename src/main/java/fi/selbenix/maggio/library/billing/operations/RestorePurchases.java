/*
 * Collects every owned purchase of both types from the billing service and returns them as one
 * JSON string. getPurchases pages through one purchase type by following the continuation token.
 * restorePurchasesForDist runs it for "inapp" and "subs" on a background thread and wraps the two
 * arrays under "singles" and "subscriptions". The listener gets a string on success, including an
 * empty string when nothing is owned, and restoreFailed otherwise.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestorePurchases {

    public interface RestorePurchasesResult {
        void restoredSuccessfully(final String purchaseData);
        void restoreFailed();
    }

    /**
     * Returns null if any page comes back as a null bundle, discarding pages already read.
     */
    private static JSONArray getPurchases(final IInAppBillingService billingService, final String packageName, final String type) throws RemoteException {
        final JSONArray list = new JSONArray();

        // Loop through all pages
        String continueToken = null;
        // A do-while, so the first request goes out with a null token. The loop ends when a page
        // carries no continuation token.
        do {
            // Request the purchases
            final Bundle apiResults = billingService.getPurchases(3, packageName, type, continueToken);
            if (apiResults == null) {
                return null;
            }

            // Parse results
            final ArrayList<String> dataList = apiResults.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if (dataList != null) {
                for (final String signedData : dataList) {
                    try {
                        final JSONObject purchaseDataObject = new JSONObject(signedData);
                        list.put(purchaseDataObject);

                    } catch (JSONException e) {
                        // A malformed entry is logged and skipped, so the rest of the page is
                        // still kept.
                        Log.error(e);
                    }
                }
            }

            // Read the next token
            continueToken = apiResults.getString("INAPP_CONTINUATION_TOKEN");

        } while (continueToken != null);

        return list;
    }

    public static void restorePurchasesForDist(final IInAppBillingService billingService, final String packageName, final RestorePurchasesResult listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected final String doInBackground(final Void... nothings) {
                try {
                    // Fetch single purchases
                    JSONArray singles = getPurchases(billingService, packageName, "inapp");

                    // Fetch subscriptions
                    JSONArray subscriptions = getPurchases(billingService, packageName, "subs");

                    if ((singles == null) || (subscriptions == null)) {
                        return null;
                    }

                    // When both lists are empty this returns "" rather than null, which
                    // onPostExecute still reports through restoredSuccessfully.
                    if ((singles.length() <= 0) && (subscriptions.length() <= 0)) {
                        return "";
                    }

                    // Create a JSON object with those lists as children
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("singles", singles);
                    jsonObject.put("subscriptions", subscriptions);
                    return jsonObject.toString();

                } catch (Exception e) {
                    // Catches RemoteException from paging and JSONException from put alike; both
                    // end in restoreFailed.
                    Log.error(e);
                }

                return null;
            }

            @Override
            protected final void onPostExecute(final String data) {
                // Only null means failure. Example: one single and no subscriptions give
                // {"singles":[...],"subscriptions":[]}.
                if (data != null) {
                    listener.restoredSuccessfully(data);
                } else {
                    listener.restoreFailed();
                }
            }
        }.execute((Void) null);
    }
}
