/*
 * Holds the Login View service's list of login items and its generic information texts, read from
 * JSON through the serialized names. It can also build a fallback configuration with a single
 * email and password sign-in item from localized strings. Callers look up an item by its parsed
 * type, or ask whether the first item is a paywall sign-in.
 */
package fi.selbenix.maggio.library.login.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.util.LocaleContext;

import java.util.Arrays;

/**
 * The response content received from the Login View service
 */
public class LoginViewConfiguration {

    public LoginViewItem[] items;

    /**
     * The JSON key differs from the field name, so Gson maps it through this annotation.
     */
    @SerializedName("generic_information")
    public String genericInformation;
    @SerializedName("generic_information_title")
    public String genericInformationTitle;

    public boolean legacy;

    /**
     * Builds one item of type "sign_in" with one "sign_in" button and two fields named "username"
     * and "password". Titles and labels come from the locale context's strings, so getType() on
     * the item returns SIGN_IN.
     */
    public static LoginViewConfiguration createBasicLoginConfiguration(final LocaleContext context) {
        final LoginViewConfiguration config = new LoginViewConfiguration();
        final LoginViewItem item = new LoginViewItem();
        item.title = context.getString(R.string.ui_action_sign_in);
        item.type = "sign_in";
        item.buttons = new LoginViewItemButton[1];
        item.buttons[0] = new LoginViewItemButton();
        item.buttons[0].action = "sign_in";
        item.buttons[0].name = "sign_in";
        item.buttons[0].label = context.getString(R.string.ui_action_sign_in);
        item.fields = new LoginViewItemField[2];
        item.fields[0] = new LoginViewItemField();
        item.fields[0].name = "username";
        item.fields[0].label = context.getString(R.string.ui_login_prompt_email);
        item.fields[1] = new LoginViewItemField();
        item.fields[1].name = "password";
        item.fields[1].label = context.getString(R.string.ui_login_prompt_password);
        config.items = new LoginViewItem[1];
        config.items[0] = item;

        return config;
    }

    /**
     * Returns the first item whose parsed type equals itemType, or null when none does; items is
     * assumed to be non-null.
     */
    public LoginViewItem getItem(final LoginViewItem.Type itemType) {
        LoginViewItem loginViewItem = null;
        for (final LoginViewItem item : this.items) {
            if (item.getType() == itemType) {
                loginViewItem = item;
                break;
            }
        }

        return loginViewItem;
    }

    /**
     * Only the first item decides; an empty items array gives false.
     */
    public boolean isPaywallSignInConfiguration() {
        if (this.items.length > 0) {
            return this.items[0].getType() == LoginViewItem.Type.PAYWALL_SIGN_IN;
        }

        return false;
    }

    @Override
    public String toString() {
        return "LoginViewConfiguration{" +
                "legacy=" + legacy +
                ", items=" + Arrays.toString(items) +
                "}";
    }
}
