/*
 * Holds a list of per-product access descriptions, parsed from or serialized to JSON with Gson
 * under the product_access key. Both constructors run validate, so an instance is only created
 * when the array is non-null and each entry has a non-empty product tag. getDescription then looks
 * entries up by that tag.
 */
package fi.selbenix.maggio.library.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class ProductAccessInformation {
    public static final String KEY_PRODUCT_ACCESS = "product_access";

    private final ProductAccess mProductAccess;

    /**
     * Example: {"product_access":[{"product_tag":"a","access":true}]} yields one description,
     * while JSON without a product_access key throws IllegalStateException from validate.
     */
    public ProductAccessInformation(String json) {
        mProductAccess = gson().fromJson(json, ProductAccess.class);

        validate();
    }

    public ProductAccessInformation(Description[] productAccessDescriptions) {
        mProductAccess = new ProductAccess();
        mProductAccess.productAccessDescriptions = productAccessDescriptions;

        validate();
    }

    /**
     * An empty array passes validation, but a null or empty tag in any entry rejects the whole
     * object.
     */
    private void validate() {
        if (mProductAccess.productAccessDescriptions == null) {
            throw new IllegalStateException("No product access information");
        }

        for (Description description : mProductAccess.productAccessDescriptions) {
            if (description.productTag == null || description.productTag.length() == 0) {
                throw new IllegalStateException("Description is missing a product tag");
            }
        }
    }

    public String getJsonRepresentation() {
        return gson().toJson(mProductAccess);
    }

    /**
     * Linear scan that returns the first entry whose tag equals productTag, or null if none does.
     * productTag must be non-null because equals is called on it.
     */
    public Description getDescription(String productTag) {
        for (Description productAccessDescription : mProductAccess.productAccessDescriptions) {
            if (productTag.equals(productAccessDescription.productTag)) {
                return productAccessDescription;
            }
        }

        return null;
    }

    /**
     * Builds a new default Gson on each call; field names are mapped through the SerializedName
     * keys.
     */
    private static Gson gson() {
        return new GsonBuilder().create();
    }

    public static class Description {
        @SerializedName("product_tag")
        public String productTag;

        public boolean access;
        public String message;

        @SerializedName("action_url")
        public String actionUrl;

        @SerializedName("action_title")
        public String actionTitle;
    }

    /**
     * The constructor is private, so only the enclosing class creates instances directly; Gson
     * instantiates it reflectively when parsing.
     */
    static class ProductAccess {
        @SerializedName(KEY_PRODUCT_ACCESS)
        Description[] productAccessDescriptions;

        private ProductAccess() {
        }
    }
}
