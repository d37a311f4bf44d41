/*
 * Holds one store product as read from the billing service's product-details JSON, plus a mutable
 * flag marking it as part of a bundle. The seven public fields are fixed at construction and are
 * the only fields used by equals, hashCode and toString. The bundle flag only changes the label
 * returned by getTypeForAnalytics. The analytics getters turn the micro-unit price into a
 * two-decimal amount and the product type into an event label.
 */
package fi.selbenix.maggio.library.billing;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingProduct {

    public final String identifier;
    public final String type;
    public final String price;
    /**
     * Price in micro-units: 1,000,000 equals one unit of priceCurrencyCode.
     */
    public final long priceAmountMicros;
    public final String priceCurrencyCode;
    public final String title;
    public final String description;

    /**
     * The only mutable state. It defaults to false and is left out of equals, hashCode and
     * toString.
     */
    private boolean mIsBundleProduct;

    public InAppBillingProduct(String identifier,
                               String type,
                               String price,
                               long priceAmountMicros,
                               String priceCurrencyCode,
                               String title,
                               String description) {
        this.identifier = identifier;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
        this.description = description;
    }

    /**
     * Throws JSONException when any of the seven keys is missing or cannot be converted, so no
     * partially filled product is built.
     */
    public InAppBillingProduct(JSONObject json) throws JSONException {
        this(
            json.getString("productId"),
            json.getString("type"),
            json.getString("price"),
            json.getLong("price_amount_micros"),
            json.getString("price_currency_code"),
            json.getString("title"),
            json.getString("description")
        );
    }

    public boolean isBundleProduct() {
        return mIsBundleProduct;
    }

    public void setIsBundleProduct(boolean isBundleProduct) {
        mIsBundleProduct = isBundleProduct;
    }

    public BigDecimal getPriceForAnalytics() {
        // Divides by one million to two decimal places with banker's rounding. For example,
        // 1990000 gives 1.99 and 1234567 gives 1.23. The tie 1235000 gives 1.24, while 1225000
        // gives 1.22.
        return new BigDecimal(priceAmountMicros).divide(new BigDecimal(1000000), 2, BigDecimal.ROUND_HALF_EVEN);
    }

    public String getTypeForAnalytics() {
        // Returns "bundle" or "single" for in-app products, depending on the bundle flag, and
        // "subscription" for subscriptions. Any other type throws. A null type throws
        // NullPointerException from the switch.
        switch (type) {
            case BillingServiceConnector.TYPE_INAPP:
                return isBundleProduct() ? "bundle" : "single";
            case BillingServiceConnector.TYPE_SUBS:
                return "subscription";
            default:
                throw new IllegalStateException("unknown product type");
        }
    }

    @Override
    public String toString() {
        return "InAppBillingProduct{" +
                "identifier='" + identifier + '\'' +
                ", type='" + type + '\'' +
                ", price='" + price + '\'' +
                ", priceAmountMicros='" + priceAmountMicros + '\'' +
                ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;

        // Comparing exact classes means a subclass instance never equals an instance of this
        // class.
        if (other == null || getClass() != other.getClass()) return false;

        final InAppBillingProduct that = (InAppBillingProduct) other;

        if (priceAmountMicros != that.priceAmountMicros) return false;
        // Calls equals on each field directly, so a product with a null string field throws
        // NullPointerException here and in hashCode.
        if (!identifier.equals(that.identifier)) return false;
        if (!type.equals(that.type)) return false;
        if (!price.equals(that.price)) return false;
        if (!priceCurrencyCode.equals(that.priceCurrencyCode)) return false;
        if (!title.equals(that.title)) return false;
        if (!description.equals(that.description)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = identifier.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + price.hashCode();
        // Folds the 64-bit micro price into 32 bits by XOR-ing its high and low halves, the same
        // as Long.hashCode.
        result = 31 * result + (int) (priceAmountMicros ^ (priceAmountMicros >>> 32));
        result = 31 * result + priceCurrencyCode.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        return result;
    }
}
