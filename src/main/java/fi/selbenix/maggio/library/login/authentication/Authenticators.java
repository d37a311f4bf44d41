/*
 * A process-wide registry, held by a single-constant enum, that maps each authenticator's
 * identifier to the instance registered under it.
 */
package fi.selbenix.maggio.library.login.authentication;

import java.util.HashMap;
import java.util.Map;

public enum Authenticators {
    INSTANCE;

    private final Map<String, Authenticator> mAuthenticators = new HashMap<>();

    public final void setAuthenticator(final Authenticator authenticator) {
        // A later authenticator with the same identifier replaces the earlier one.
        mAuthenticators.put(authenticator.getIdentifier(), authenticator);
    }

    public final Authenticator getAuthenticator(final String identifier) {
        // Returns null for an identifier that was never registered.
        return mAuthenticators.get(identifier);
    }
}
