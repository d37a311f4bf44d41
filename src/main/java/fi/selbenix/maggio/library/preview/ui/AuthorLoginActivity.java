/*
 * Authenticates a preview user against the distribution service. On success it stores the raw
 * response and the basic authorization in the user profile. performAuthenticationRequest encodes
 * the credentials into mEncodedAuth and sends the request. onRequestFinished is the callback: it
 * inspects the status code and body, then clears mEncodedAuth. The stored "preview.authResponse"
 * is the data AccountPickerActivity later lists accounts from.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorLoginActivity extends LoginActivity
        implements DistributionServiceHelper.DistributionServiceCallback {
    private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;
    private String mEncodedAuth;

    /* Lifecycle */

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /* Login methods */
    @Override
    public void performAuthenticationRequest(final String username, final String password) {
        // Kept until the response arrives, so it is saved only after a successful login.
        mEncodedAuth = NetworkUtils.encodeBasicAuthorization(username, password);

        showProgressView(true);
        final DistributionServiceHelper serviceHelper = new DistributionServiceHelper(
                "https://publishing.example",
                AppdataNetworkingHolder.INSTANCE.getAppdataNetworking());
        serviceHelper.performAuthenticateRequest(username, password, this);
    }

    /* User login through Richie server callback */

    @Override
    public void onRequestFinished(final URLDownload download) {
        final int code = download.getHttpStatusCode();
        if (code == HttpURLConnection.HTTP_OK) {
            try {
                final String authResponse = new String(
                        download.getDownloadedBytes(), Charset.forName("UTF-8"));
                final JSONObject response = new JSONObject(authResponse);
                if (response.getBoolean("authenticated")) {
                    // Called for its check, not its value. It parses the accounts and throws if
                    // there are none or they are malformed, which sends control to the catch below
                    // before anything is stored.
                    getFirstAccount(response);
                    // Stored only after the account check passed, so a response without accounts
                    // is not saved.
                    mUserProfile.setString("preview.authResponse", authResponse);
                    mUserProfile.setBasicAuthorization(mEncodedAuth);
                    showProgressView(false);
                    finishWithOkResult();
                } else {
                    showProgressView(false);
                    showExceptionAsAlert(
                            mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
                }
            } catch (final JSONException e) {
                Log.error("parsing response to json failed", e);
                showProgressView(false);
                final String error = mLocaleContext.getString(R.string.ui_error_connection_error);
                final String errorDescription = e.getLocalizedMessage();
                // Appends the exception's message when it has one, e.g. the connection error text
                // followed by ": no accounts in response".
                showExceptionAsAlert(errorDescription != null
                        ? error + ": " + errorDescription : error, null);
            }
        } else {
            showProgressView(false);
            // A 401 is reported as a wrong password; any other non-200 status is reported as a
            // connection error.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
            } else {
                showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_connection_error), null);
            }
        }

        // Cleared after each handled outcome, so the encoded credentials are not kept past the
        // request.
        mEncodedAuth = null;
    }

    /* Private methods */

    private Account getFirstAccount(final JSONObject response) throws JSONException {
        try {
            // Turns an empty account list into a JSONException, so callers handle it like a parse
            // failure.
            return Account.accountsFrom(response, this).get(0);
        } catch (final IndexOutOfBoundsException e) {
            throw new JSONException("no accounts in response");
        }
    }
}
