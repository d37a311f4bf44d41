package fi.selbenix.maggio.library.login.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * An external sign-in plug-in, created by class name in AuthenticatorCreator. It gives a token
 * that the distribution server's authenticate/ endpoint accepts under its header scheme.
 */
public interface Authenticator {

    interface ResultListener {
        void onSuccess(String token);

        void onError(boolean cancelled, Exception exception);
    }

    /** The identifier that the app config's external authenticators and login view items name. */
    String getIdentifier();

    String getDisplayName();

    /** Sent before the token in the Authorization header. */
    String getAuthorizationHeaderScheme();

    void init(Context context);

    void startLogin(Activity activity, ResultListener listener);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
