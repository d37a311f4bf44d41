/*
 * Turns a product-details response bundle into InAppBillingProduct objects. It returns null on any
 * failure, so callers treat null as the single error case.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.os.Bundle;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseProductDetails {

    public static ArrayList<InAppBillingProduct> parseProductResult(final Bundle apiResults) {
        // A missing code reads as -1, so only an explicit 0 passes.
        int result = apiResults.getInt("RESPONSE_CODE", -1);
        if (result != 0) {
            return null;
        }

        final ArrayList<String> detailsList = apiResults.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            return null;
        }

        final ArrayList<InAppBillingProduct> products = new ArrayList<>();
        // One malformed entry aborts the whole parse and yields null rather than a partial list.
        try {
            for (final String sku : detailsList) {
                final JSONObject object = new JSONObject(sku);
                products.add(new InAppBillingProduct(object));
            }
        } catch (JSONException e) {
            Log.error(e);
            return null;
        }

        return products;
    }
}
