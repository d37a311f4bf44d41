/*
 * Two sign-in callbacks: completion with a callback URI, and showing login.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;

public interface SignInCallbacks {
    void onSignIn(Uri callbackUri);

    void showLogin();
}
