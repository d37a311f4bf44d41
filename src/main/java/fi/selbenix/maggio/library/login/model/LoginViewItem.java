/*
 * Describes one entry of the login view: display texts, its buttons and input fields, an optional
 * URL or external authenticator identifier, and optional button colours given as RGB hex strings.
 * The raw type string from JSON is mapped to the Type enum on every getType call, and
 * getResourceId builds on that mapping.
 */
package fi.selbenix.maggio.library.login.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.R;
import fi.selbenix.richiekit.utils.ColorUtils;

import java.util.Arrays;

public class LoginViewItem {

    public enum Type {
        REGISTER,
        FORGOT_PASSWORD,
        SIGN_IN,
        INVALID,
        SIGN_IN_EXTERNAL,
        EXTERNAL_BROWSER,
        IN_APP_BROWSER,
        PAYWALL_SIGN_IN
    }

    public String title;
    public String subtitle;
    public String description;
    public LoginViewItemButton[] buttons;
    public LoginViewItemField[] fields;
    public String url;
    @SerializedName("external_authenticator") public String externalAuthenticator;

    /**
     * Raw type string as received; it is package-private and read through getType.
     */
    String type;

    @SerializedName("button_background_color") String buttonBackgroundColor;
    @SerializedName("button_text_color") String buttonTextColor;

    /**
     * Matching is exact and case-sensitive. Both "external_url" and "external_browser" give
     * EXTERNAL_BROWSER, and any unknown string gives INVALID, for example "Sign_in" maps to
     * INVALID.
     */
    public Type getType() {
        if (this.type.equals("register")) {
            return Type.REGISTER;
        } else if (this.type.equals("forgot_password")) {
            return Type.FORGOT_PASSWORD;
        } else if (this.type.equals("sign_in")) {
            return Type.SIGN_IN;
        } else if (this.type.equals("sign_in_external")) {
            return Type.SIGN_IN_EXTERNAL;
        } else if (this.type.equals("external_url")) {
            return Type.EXTERNAL_BROWSER;
        } else if (this.type.equals("external_browser")) {
            return Type.EXTERNAL_BROWSER;
        } else if (this.type.equals("in_app_browser")) {
            return Type.IN_APP_BROWSER;
        } else if (this.type.equals("paywall_sign_in")) {
            return Type.PAYWALL_SIGN_IN;
        }
        return Type.INVALID;
    }

    /**
     * Only SIGN_IN, REGISTER and FORGOT_PASSWORD have a button title string. Every other type
     * returns -1, which is not a valid resource id, so callers must check for it.
     */
    public int getResourceId() {
        int resourceId = -1;

        if (this.getType() == LoginViewItem.Type.SIGN_IN) {
            resourceId = R.string.ui_button_title_sign_in;
        } else if (this.getType() == LoginViewItem.Type.REGISTER) {
            resourceId = R.string.ui_button_title_register;
        } else if (this.getType() == LoginViewItem.Type.FORGOT_PASSWORD) {
            resourceId = R.string.ui_button_title_forgot_password;
        }

        return resourceId;
    }

    /**
     * Only the background colour is checked; a text colour without a background colour does not
     * count as custom colours.
     */
    public boolean hasCustomButtonColors() {
        return this.buttonBackgroundColor != null;
    }

    /**
     * Parses the stored hex string with ColorUtils; it is meant to be used when
     * hasCustomButtonColors() is true.
     */
    public int getButtonBackgroundColor() {
        return ColorUtils.colorFromRGBHexString(buttonBackgroundColor);
    }

    public int getButtonTextColor() {
        return ColorUtils.colorFromRGBHexString(buttonTextColor);
    }

    @Override
    public String toString() {
        return "LoginViewItem{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", buttons=" + Arrays.toString(buttons) +
                ", fields=" + Arrays.toString(fields) +
                ", url='" + url + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
