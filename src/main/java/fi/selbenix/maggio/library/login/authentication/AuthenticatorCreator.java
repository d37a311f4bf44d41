/*
 * Turns each class name in the list into an authenticator by reflection, keeps only those whose
 * own identifier matches an entry in the external authenticator config array, initializes each
 * kept one with the Android context and registers it in the Authenticators singleton. A name that
 * cannot be loaded, instantiated or cast is logged and skipped, and the loop moves on to the next
 * name.
 */
package fi.selbenix.maggio.library.login.authentication;

import android.content.Context;

import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.richiekit.Log;

public class AuthenticatorCreator {
    public static void createAuthenticators(final String[] identifiers,
                                            final AppConfig.ExternalAuthenticatorConfig[] configArray,
                                            final Context context) {
        for (final String identifier : identifiers) {
            Authenticator authenticator = null;

            try {
                // newInstance needs an accessible no-argument constructor; a missing class, a
                // failing constructor or a wrong type all land in the catch and leave
                // authenticator null.
                final Class<?> clazz = Class.forName(identifier);
                authenticator = (Authenticator) clazz.newInstance();
            } catch (Exception ex) {
                Log.error(ex);
            }

            // The filter compares the identifier the instance reports, not the class name it was
            // loaded from.
            if (authenticator == null || !hasConfig(configArray, authenticator.getIdentifier())) {
                continue;
            }

            // init runs before registration, so an authenticator reaches the registry only after
            // it has been initialized.
            authenticator.init(context);
            Authenticators.INSTANCE.setAuthenticator(authenticator);
        }
    }

    private static boolean hasConfig(final AppConfig.ExternalAuthenticatorConfig[] configArray,
                                     final String identifier) {
        boolean retVal = false;

        // Returns true at the first matching config; an empty array gives false.
        for (final AppConfig.ExternalAuthenticatorConfig config : configArray) {
            if (identifier.equals(config.identifier)) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }
}
