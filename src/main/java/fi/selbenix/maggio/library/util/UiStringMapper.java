/*
 * Singleton that maps fixed English login labels to localized string resources, using the
 * LocaleContext taken from LocaleContextHolder when the enum is first initialized.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.library.R;

import java.util.HashMap;
import java.util.Map;

public enum UiStringMapper {
    INSTANCE;

    private final LocaleContext mLocaleContext;
    private final Map<String, Integer> mStringMap;

    UiStringMapper() {
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mStringMap = new HashMap<>();

        // Keys are case-sensitive, so both capitalizations of the sign-in label are listed.
        mStringMap.put("Sign In", R.string.ui_login_sign_in);
        mStringMap.put("Sign in", R.string.ui_login_sign_in);
        mStringMap.put("Email", R.string.ui_login_email);
        mStringMap.put("Username", R.string.ui_login_username);
        mStringMap.put("Password", R.string.ui_login_password);
        mStringMap.put("Reset password", R.string.ui_login_reset_password);
        mStringMap.put("Activate", R.string.ui_login_activate);
        mStringMap.put("Subscriber number", R.string.ui_login_subscriber_number);
        mStringMap.put("Postal code", R.string.ui_login_postal_code);
        mStringMap.put("Continue", R.string.ui_login_continue);
        mStringMap.put("Forgot email", R.string.ui_login_forgot_email);
        mStringMap.put("To download the issue below", R.string.ui_login_download_issue);
        mStringMap.put("Activate your subscriber account", R.string.ui_login_activate_account);
        mStringMap.put("Did you forget your password?", R.string.ui_login_forget_password);
        mStringMap.put("Fill in your email in the field below", R.string.ui_login_fill_in_email);
        mStringMap.put("Type in your subscriber details below", R.string.ui_login_subscriber_details);
    }

    public final String getResourceString(final String key) {
        // Null input gives null rather than the key.
        if (key == null) {
            return null;
        }

        try {
            // An unknown key makes get return null, and unboxing it into an int throws; the catch
            // turns that, or a failed string lookup, into the key itself. Example: "Email" gives
            // the localized email label, while "Register" gives "Register".
            final int resourceKey = mStringMap.get(key);
            return mLocaleContext.getString(resourceKey);
        } catch (final Exception e) {
            return key;
        }
    }
}
