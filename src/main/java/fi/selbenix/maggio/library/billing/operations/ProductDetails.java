/*
 * Queries product details from the billing service off the main thread and delivers them in
 * request order. updateProductDetails packs the identifiers into a query bundle and calls
 * getSkuDetails inside an AsyncTask. Back on the main thread, it parses the reply with
 * ParseProductDetails and reorders it with sortProducts. A remote exception, a null reply or a
 * parse failure each reach the listener as productUpdateFailed.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

public class ProductDetails {

    public interface UpdateProductsResult {
        void productsUpdated(final ArrayList<InAppBillingProduct> products);
        void productUpdateFailed();
    }

    /**
     * Convenience wrapper for a query with a single identifier.
     */
    public static void updateSingleProductDetails(final IInAppBillingService billingService, final Context context, final String type, final String identifier, final UpdateProductsResult listener) {
        // Put the identifier into a list
        ArrayList<String> list = new ArrayList<>();
        list.add(identifier);

        ProductDetails.updateProductDetails(billingService, context, type, list, listener);
    }

    public static void updateProductDetails(final IInAppBillingService billingService, final Context context, final String type, final ArrayList<String> identifiers, final UpdateProductsResult listener) {
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", identifiers);

        Log.debug("Updating products:");
        for (String identifier : identifiers) {
            Log.debug(identifier);
        }

        // The remote call runs in doInBackground. onPostExecute runs on the main thread, so
        // listener callbacks arrive there.
        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected final Bundle doInBackground(final Void... voids) {
                try {
                    String packageName = context.getPackageName();
                    return billingService.getSkuDetails(3, packageName, type, querySkus);

                } catch (RemoteException e) {
                    Log.error(e);
                }

                // Reached only after a RemoteException, which onPostExecute turns into
                // productUpdateFailed.
                return null;
            }

            @Override
            protected final void onPostExecute(final Bundle apiResults) {
                if (apiResults != null) {
                    final ArrayList<InAppBillingProduct> products = ParseProductDetails.parseProductResult(apiResults);
                    if (products == null) {
                        listener.productUpdateFailed();
                    } else {
                        // Sort the products into the order in which the identifiers were requested.
                        final ArrayList<InAppBillingProduct> sortedProducts = sortProducts(identifiers, products);
                        listener.productsUpdated(sortedProducts);
                    }
                } else {
                    listener.productUpdateFailed();
                }
            }
        }.execute((Void) null);
    }

    /**
     * For each requested identifier, the first product with that identifier is taken. Example:
     * identifiers [a, b] with unsorted [b, c, a] give [a, b], and c is dropped because it was not
     * requested. A requested identifier with no product is skipped, so the result can be shorter
     * than the request.
     */
    private static ArrayList<InAppBillingProduct> sortProducts(final ArrayList<String> identifiers, final ArrayList<InAppBillingProduct> unsorted) {
        final ArrayList<InAppBillingProduct> sorted = new ArrayList<>();
        for (final String identifier : identifiers) {
            for (final InAppBillingProduct product : unsorted) {
                if (identifier.equals(product.identifier)) {
                    sorted.add(product);
                    break;
                }
            }
        }

        return sorted;
    }
}
