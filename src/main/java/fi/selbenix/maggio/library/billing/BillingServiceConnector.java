/*
 * Connects callers to the Play Store in-app billing service through an Android service binding.
 * bind starts the binding, and the ServiceConnection created in the constructor stores the service
 * stub when it connects and clears it when it disconnects. Each request method passes the stored
 * stub to a static operation in the operations package and hands over the caller's result
 * callback. Callers must call bind, wait for ServiceConnectionListener.onServiceConnected, and
 * then issue requests. When bindService refuses, the listener is still called, so a request made
 * from the callback can still fail. unbind must be given a context that was bound with this same
 * connection.
 */
package fi.selbenix.maggio.library.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.maggio.library.billing.operations.DistProcessPurchaseResult;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchases;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult;
import fi.selbenix.maggio.library.billing.operations.ProcessPurchase;
import fi.selbenix.maggio.library.billing.operations.ProductDetails;
import fi.selbenix.maggio.library.billing.operations.RestorePurchases;
import fi.selbenix.maggio.library.billing.operations.StartPurchase;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

/**
 * Wraps the binding to the Play Store in-app billing service. Every request except
 * processPurchaseForDist needs a live binding. Without one, the request logs a warning and
 * reports failure to its result callback.
 */
public class BillingServiceConnector {

    /**
     * Called from the connection callback once the stub is stored. bind also calls it directly
     * when binding fails, so its only meaning is that the connection attempt has finished.
     */
    public interface ServiceConnectionListener {

        void onServiceConnected();

    }
    /**
     * Product type strings passed through to the billing operations and switched on by
     * getDistKeyForType and InAppBillingProduct.getTypeForAnalytics.
     */
    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";
    /**
     * Keys returned by getDistKeyForType, one for each product type.
     */
    public static final String DIST_KEY_SINGLES = "singles";
    public static final String DIST_KEY_SUBSCRIPTIONS = "subscriptions";
    /**
     * Request code that ProductDetailActivity.onActivityResult matches to send a purchase result
     * to the purchase manager.
     */
    public static final int REQUEST_INAPP_BILLING_PURCHASE = 5124;
    public static final int API_VERSION = 3;

    /**
     * Non-null only between a successful connect and a disconnect. Every request except
     * processPurchaseForDist checks it before use.
     */
    private IInAppBillingService mBillingService;
    /**
     * Created once, so bind and unbind pass the same object, as bindService and unbindService
     * require for a matching pair.
     */
    private ServiceConnection mServiceConnection;

    public BillingServiceConnector(final ServiceConnectionListener serviceConnectionListener) {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Stored before the listener is notified, so requests made inside the listener
                // callback see the live stub.
                mBillingService = IInAppBillingService.Stub.asInterface(service);
                serviceConnectionListener.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later requests take the failure branch until the system reconnects and the stub
                // is set again.
                mBillingService = null;
            }
        };
    }

    public void bind(Context context) {
        // The explicit package restricts the match to the Play Store app. Android 5.0 and later
        // also reject implicit intents for bindService.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Without a store to bind, the connection comes with no service, so requests report failure.
        if (!context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            mServiceConnection.onServiceConnected(null, null);
        }
    }

    public void unbind(Context context) {
        context.unbindService(mServiceConnection);
    }

    /**
     * Requests product details from Google Play Store.
     * Product details are passed to {@link fi.selbenix.maggio.library.billing.operations.ProductDetails} operation
     *
     * @param productType      Product type ({@link fi.selbenix.maggio.library.billing.BillingServiceConnector#TYPE_INAPP} for in-app products and {@link fi.selbenix.maggio.library.billing.BillingServiceConnector#TYPE_SUBS} for subscriptions)
     * @param productIds       Product identifiers for products the details are being requested for.
     */
    public void updateProductDetails(Context context,
                                     String productType,
                                     ArrayList<String> productIds,
                                     ProductDetails.UpdateProductsResult productsResult) {
        if(mBillingService != null) {
            ProductDetails.updateProductDetails(mBillingService, context, productType, productIds, productsResult);
        }
        else {
            Log.warn("Billing service not active.");
            productsResult.productUpdateFailed();
        }
    }

    public void updateSingleProductDetails(Context context,
                                           String productType,
                                           String productIdentifier,
                                           ProductDetails.UpdateProductsResult productsResult) {
        if(mBillingService != null) {
            ProductDetails.updateSingleProductDetails(mBillingService, context, productType, productIdentifier, productsResult);
        }
        else {
            Log.warn("Billing service not active.");
            productsResult.productUpdateFailed();
        }
    }

    public void startPurchase(Activity activity,
                              String productIdentifier,
                              String productType,
                              StartPurchase.StartPurchaseResult purchaseResult) {
        if(mBillingService != null) {
            StartPurchase.startPurchase(mBillingService, activity, productIdentifier, productType, purchaseResult);
        }
        else {
            Log.warn("Billing service not active.");
            purchaseResult.startPurchaseFailed();
        }
    }

    /**
     * Works only on the purchase activity's result intent, so it needs no binding and has no
     * failure branch here.
     */
    public void processPurchaseForDist(int resultCode,
                                    Intent data,
                                    DistProcessPurchaseResult purchaseHandler) {
        ProcessPurchase.processPurchaseForDist(resultCode, data, purchaseHandler);
    }

    public void restorePurchasesForDist(Context context,
                                        RestorePurchases.RestorePurchasesResult restoreResult) {
        if(mBillingService != null) {
            // The package name tells the service which app's purchases to return.
            RestorePurchases.restorePurchasesForDist(mBillingService, context.getPackageName(), restoreResult);
        }
        else {
            Log.warn("Billing service not active.");
            restoreResult.restoreFailed();
        }
    }

    public void fetchAllPurchases(Context context,
                                  FetchAllPurchasesResult queryHandler) {
        if(mBillingService != null) {
            FetchAllPurchases.fetchAllPurchases(mBillingService, context.getPackageName(), queryHandler);
        }
        else {
            Log.warn("Billing service not active.");
            queryHandler.fetchFailed();
        }
    }

    /**
     * For example, "inapp" maps to "singles" and "subs" to "subscriptions". Any other string logs
     * a warning and returns null. A null productType throws NullPointerException from the string
     * switch.
     */
    public static String getDistKeyForType(String productType) {
        switch(productType) {
            case TYPE_INAPP:
                return DIST_KEY_SINGLES;
            case TYPE_SUBS:
                return DIST_KEY_SUBSCRIPTIONS;
            default:
                Log.warn("Unknown type: " + productType);
                return null;
        }
    }

}
