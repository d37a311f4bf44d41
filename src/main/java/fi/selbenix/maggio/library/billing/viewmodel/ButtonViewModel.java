/*
 * Immutable description of one button in the purchase view: its title, the product it buys and
 * which kind of button it is. ViewModel creates these and hands the list to listeners, who pick a
 * click action by type.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ButtonViewModel {
    public static final int TYPE_SIGN_IN = 0;
    public static final int TYPE_RESTORE = 1;
    public static final int TYPE_SINGLE = 2;
    public static final int TYPE_SUBSCRIPTION = 3;

    private final String mTitle;
    private final InAppBillingProduct mProduct;
    private final int mType;

    /**
     * Package-private, so only code in this package builds buttons; ViewModel passes a null
     * product for sign-in and restore buttons.
     */
    ButtonViewModel(String title, InAppBillingProduct product, @ButtonType int type) {
        mTitle = title;
        mProduct = product;
        mType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public InAppBillingProduct getProduct() {
        return mProduct;
    }

    @ButtonType
    public int getType() {
        return mType;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ButtonType {}
}
