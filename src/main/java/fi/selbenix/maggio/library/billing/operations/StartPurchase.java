/*
 * Asks the billing service for a buy intent on a background thread. Back on the main thread, it
 * launches the purchase screen from the given activity with request code 5124. purchaseStarted
 * only confirms the launch; the purchase result returns to the activity as an activity result,
 * which PurchaseManager.processActivityResult matches by that same code. A remote exception, a
 * null reply, a missing BUY_INTENT or a failed launch all end in startPurchaseFailed.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.maggio.library.billing.BillingServiceConnector;
import fi.selbenix.richiekit.Log;

public class StartPurchase {

    public interface StartPurchaseResult {
        void purchaseStarted();
        void startPurchaseFailed();
    }

    public static void startPurchase(final IInAppBillingService billingService, final Activity activity, final String type, final String sku, final StartPurchaseResult listener) {
        // Read on the calling thread; doInBackground uses only this string.
        final String packageName = activity.getPackageName();

        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected final Bundle doInBackground(final Void... nothings) {
                try {
                    // The last argument is the developer payload, taken from
                    // BillingServiceConnector.getDistKeyForType for this purchase type.
                    return billingService.getBuyIntent(3, packageName, sku, type, BillingServiceConnector.getDistKeyForType(type));

                } catch (RemoteException e) {
                    Log.error(e);
                }

                return null;
            }

            @Override
            protected final void onPostExecute(final Bundle apiResults) {
                if (apiResults != null) {
                    PendingIntent buyIntent = apiResults.getParcelable("BUY_INTENT");
                    if (buyIntent == null) {
                        Log.error("Pending intent not received.");
                        listener.startPurchaseFailed();
                        return;
                    }

                    try {
                        // 5124 is the request code checked when the buy flow returns its result
                        activity.startIntentSenderForResult(buyIntent.getIntentSender(), 5124, new Intent(), 0, 0, 0);
                        // Fired only after the launch call returns without an exception.
                        listener.purchaseStarted();

                    } catch (IntentSender.SendIntentException e) {
                        Log.error(e);
                        listener.startPurchaseFailed();
                        return;
                    }
                } else {
                    listener.startPurchaseFailed();
                }
            }
        }.execute((Void) null);
    }
}
