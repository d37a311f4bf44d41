/*
 * Holds the in-app purchase products that Gson reads from JSON for an issue: a single product
 * identifier, an array of subscription products, a bundle product and a description text. It can
 * also join the subscription identifiers into one comma-separated string.
 */
package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class IapProducts {
    @SerializedName("single_product_id")
    public String singleProductIdentifier;

    @SerializedName("subscription_products")
    public SubscriptionProduct subscriptionProducts[];

    @SerializedName("bundle_product")
    public String bundleProduct;

    @SerializedName("purchases_description")
    public String purchasesDescription;

    public static class SubscriptionProduct {
        public String kind;
        public String identifier;
        public boolean autorenewing;
        public int months;

        @SerializedName("product_tags")
        public String productTags[];

        @Override
        public String toString() {
            return "SubscriptionProducts{" +
                    "kind='" + kind + '\'' +
                    ", identifier='" + identifier + '\'' +
                    ", autorenewing=" + autorenewing +
                    ", months=" + months +
                    ", productTags=" + Arrays.toString(productTags) +
                    '}';
        }
    }

    /**
     * Joins the identifier of each subscription product with commas and no spaces, so identifiers
     * "a" and "b" give "a,b". It returns null when the array is absent and an empty string when
     * the array has no elements.
     */
    public String getSubscriptionProductIdentifiersCsv() {
        if (subscriptionProducts == null) { return null; }

        StringBuilder subscriptionProductIdentifiersCsv = new StringBuilder();
        for (int i = 0; i < subscriptionProducts.length; i++) {
            // A separator goes before every element except the first, so the result has no leading
            // or trailing comma.
            if (i > 0) {
                subscriptionProductIdentifiersCsv.append(",");
            }

            subscriptionProductIdentifiersCsv.append(subscriptionProducts[i].identifier);
        }
        return subscriptionProductIdentifiersCsv.toString();
    }

    @Override
    public String toString() {
        return "IapProducts {" +
                "singleProductIdentifier=" + singleProductIdentifier +
                ", bundleProduct='" + bundleProduct + '\'' +
                '}';
    }
}
