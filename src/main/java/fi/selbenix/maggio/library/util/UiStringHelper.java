/*
 * Chooses sign-in titles, preferring the text in the user's AppConfig and falling back to
 * localized strings.
 */
package fi.selbenix.maggio.library.util;

import android.text.TextUtils;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.model.LoginViewItem;

public class UiStringHelper {

    public static String getSignInTitle(final LocaleContext localeContext, final UserProfile userProfile) {
        final AppConfig appConfig = userProfile.getAppConfig();

        final String signInTitle = appConfig != null && appConfig.signInTitle != null ? appConfig.signInTitle : null;
        // A missing config or an empty title falls back to the localized card title.
        if (TextUtils.isEmpty(signInTitle)) {
            return localeContext.getString(R.string.ui_sign_in_card_title);
        }

        return signInTitle;
    }

    public static String getSignInFormTitle(final UiStringMapper uiStringMapper, final UserProfile userProfile, final LoginViewItem loginViewItem) {
        final AppConfig appConfig = userProfile.getAppConfig();

        final String signInFormTitle = appConfig != null && appConfig.signInFormTitle != null ? appConfig.signInFormTitle : null;
        final String loginViewItemTitle = loginViewItem != null ? loginViewItem.title : null;
        if (TextUtils.isEmpty(signInFormTitle)) {
            // The fallback maps the login view item's title through UiStringMapper: a known
            // English label such as "Sign in" becomes its localized string, an unknown one is
            // returned unchanged, and a null item yields null.
            return uiStringMapper.getResourceString(loginViewItemTitle);
        }

        return signInFormTitle;
    }
}
