/*
 * Supplies every text the purchase view shows. The title and both descriptions come from values
 * given to the constructor, while button titles and error messages are looked up through
 * LocaleContext string resources, some formatted with a product's price or title. ViewModel calls
 * these getters when it creates buttons and when it reports errors, so a change in wording here
 * changes what listeners receive in onInitialLayout, onNonFatalError, onFatalError and onAlert.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.maggio.library.util.LocaleContext;

public class StringProvider {
    public static final int PRODUCT_TYPE_MAGAZINE = 1;
    public static final int PRODUCT_TYPE_BOOK = 2;

    private final LocaleContext mLocaleContext;
    private final String mIssueDescription;
    private final String mPurchasesDescription;
    private final String mProductName;
    private final String mName;
    /**
     * Chooses the single-purchase wording: PRODUCT_TYPE_MAGAZINE or PRODUCT_TYPE_BOOK; any other
     * value falls through to the unknown wording.
     */
    private final int mProductsType;

    public StringProvider(LocaleContext localeContext, String issueDescription, String purchasesDescription, String productName, String name, int productsType) {
        mLocaleContext = localeContext;
        mIssueDescription = issueDescription;
        mPurchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mProductsType = productsType;
    }

    public String getIssueDrescription() {
        return mIssueDescription;
    }

    public String getPurchasesDescription() {
        return mPurchasesDescription;
    }

    /**
     * Joins the two names but avoids repeating the product name: productName "Weekly" with name
     * "Weekly No 5" returns "Weekly No 5", while name "No 5" gives "Weekly No 5"; if only one is
     * non-null it is returned alone. The startsWith check is case-sensitive.
     */
    public String getTitle() {
        if (mProductName == null && mName == null) {
            return null;
        }

        if (mProductName == null) {
            return mName;
        } else if (mName == null) {
            return mProductName;
        } else if (mName.startsWith(mProductName)) {
            return mName;
        }

        return mProductName + " " +mName;
    }

    public String getSignInButtonTitle() {
        return mLocaleContext.getString(R.string.ui_library_menu_sign_in);
    }

    public String getRestoreButtonTitle() {
        return mLocaleContext.getString(R.string.ui_restore_button_title);
    }

    public String getSinglePurchaseButtonTitle(InAppBillingProduct product) {
        String result;
        // Bundle products show their own title followed by the price and skip the products-type
        // wording entirely.
        if (product.isBundleProduct()) {
            result = product.title + " " + product.price;
        } else {
            if (mProductsType == PRODUCT_TYPE_MAGAZINE) {
                result = mLocaleContext.getString(R.string.ui_iap_buy_single_magazine, product.price);
            } else if (mProductsType == PRODUCT_TYPE_BOOK) {
                result = mLocaleContext.getString(R.string.ui_iap_buy_single_book, product.price);
            } else {
                result = mLocaleContext.getString(R.string.ui_iap_buy_single_unknown, product.price);
            }
        }

        return result;
    }

    public String getSingleProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_single_update);
    }

    public String getSubscriptionProductButtonTitle(InAppBillingProduct product) {
        // The resource is formatted with the product title first and the price second.
        return mLocaleContext.getString(R.string.ui_iap_buy_subscription, product.title, product.price);
    }

    public String getSubscriptionProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_subscription_products);
    }

    public String getRestoreFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_restore);
    }

    public String getStartPurchaseFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_purchase);
    }

    public String getPurchaseProcessingFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_processing);
    }
}
