/*
 * Sends the login, forgot-password and registration requests and turns each HTTP response into a
 * callback on the caller's listener. Authentication goes through a fresh content service from the
 * distribution service provider. On success it stores a bearer token and product access
 * information, or else Basic credentials, in the user profile and marks the user as signed in. The
 * forgot-password and registration requests are JSON POSTs queued on the download queue, whose
 * listeners receive a Gson-parsed response or null. Every public request method returns at once,
 * and its result arrives later through the listener.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.login.authentication.Authenticator;
import fi.selbenix.maggio.library.login.network.AuthenticationResult.ResultType;
import fi.selbenix.maggio.library.model.AppInfoProvider;
import fi.selbenix.maggio.library.model.AppInfoProviderHolder;
import fi.selbenix.maggio.library.provider.IDistributionServiceProvider;
import fi.selbenix.maggio.library.ui.ProductAccessInformationProvider;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewServiceHelper {

    /**
     * JSON field in the authentication response that carries the bearer token.
     */
    private static final String MAGGIO_BEARER_TOKEN_KEY = "maggio_bearer_token";

    /**
     * Used only by the forgot-password and registration requests; authentication goes through the
     * distribution service instead.
     */
    private final IUrlDownloadQueue mUrlDownloadQueue;
    private final ProductAccessInformationProvider mProductAccessInformationProvider;
    private final IDistributionServiceProvider mDistributionServiceProvider;

    public LoginViewServiceHelper(final IUrlDownloadQueue urlDownloadQueue,
                                  final ProductAccessInformationProvider productAccessInformationProvider,
                                  final IDistributionServiceProvider distributionServiceProvider) {
        mUrlDownloadQueue = urlDownloadQueue;
        mProductAccessInformationProvider = productAccessInformationProvider;
        mDistributionServiceProvider = distributionServiceProvider;
    }

    /**
     * Email and password sign-in. Both credentials are forwarded to the result handler, so a 200
     * response without a token can still fall back to Basic authorization.
     */
    public void performAuthenticationRequest(final String email, final String password,
                                             final UserProfile userProfile,
                                             final AuthenticationListener listener) {
        final DistributionServiceHelper contentService = mDistributionServiceProvider.newContentService();
        contentService.performAuthenticateRequest(email, password, new DistributionServiceHelper.DistributionServiceCallback() {
            @Override
            public void onRequestFinished(final URLDownload download) {
                onAuthenticationRequestFinished(download, userProfile, email, password, listener, mProductAccessInformationProvider);
            }
        });
    }

    /**
     * Sign-in through an external authenticator. No password is available, so a 200 response
     * without a token is treated as a failure.
     */
    public void performAuthenticationRequest(final String userName, final Authenticator authenticator,
                                             final UserProfile userProfile,
                                             final AuthenticationListener listener) {
        final DistributionServiceHelper contentService = mDistributionServiceProvider.newContentService();
        contentService.performAuthenticateRequest(userName, authenticator, new DistributionServiceHelper.DistributionServiceCallback() {
            @Override
            public void onRequestFinished(final URLDownload download) {
                // The user name stored on success is the fixed prefix joined to the
                // authenticator's display name, not the userName argument.
                onAuthenticationRequestFinished(download, userProfile, "fi.selbenix.maggio.library.UserProfile.extauth" + authenticator.getDisplayName(), null, listener, mProductAccessInformationProvider);
            }
        });
    }

    /**
     * HTTP 200 alone is not enough for success: the body must also yield a token, or there must be
     * an email and a password to fall back on. Any other status goes to postLoginError, which
     * chooses UNAUTHORIZED or ERROR from the status and the body.
     */
    private static void onAuthenticationRequestFinished(final URLDownload download,
                                                        final UserProfile profile,
                                                        final String email,
                                                        final String password,
                                                        final AuthenticationListener listener,
                                                        final ProductAccessInformationProvider productAccessInformationProvider) {
        final int httpStatusCode = download.getHttpStatusCode();
        boolean loginSuccess = httpStatusCode == 200;

        if (loginSuccess) {
            // A body that is not a JSON object gives a null response, and getAuthToken then
            // returns null, so it is handled the same as a missing token.
            final JSONObject response = getJSONResponse(new String(download.getDownloadedBytes(), Charset.forName("UTF-8")));
            final String token = getAuthToken(response);
            if (token != null) {
                String productAccessInfo = null;
                // The "product_access" array is rewrapped as {"product_access": [...]}. If the key
                // is missing or is not an array, a warning is logged and null is passed on as the
                // product access information.
                try {
                    final JSONArray productAccessJSONArray = response.getJSONArray("product_access");
                    final JSONObject productAccessInfoJSON = new JSONObject();
                    productAccessInfoJSON.put("product_access", productAccessJSONArray);
                    productAccessInfo = productAccessInfoJSON.toString();
                } catch (Exception ex) {
                    Log.warn("Couldn't get product access info: " + ex);
                }
                profile.setTokenAuthorization(token);
                productAccessInformationProvider.setProductAccessInformation(productAccessInfo);
            } else if (email != null && password != null) {
                profile.setBasicAuthorization(NetworkUtils.encodeBasicAuthorization(email, password));
            } else {
                // A 200 response with neither a token nor both credentials is turned into a
                // failure here.
                loginSuccess = false;
            }

            // Sign-in side effects run only after the profile holds an authorization. The app info
            // provider is updated only if one has been set.
            if (loginSuccess) {
                profile.setUserName(email);
                LibraryAnalytics.INSTANCE.setSignedIn(true);
                final AppInfoProvider appInfoProvider = AppInfoProviderHolder.INSTANCE.getAppInfoProvider();
                if (appInfoProvider != null) {
                    appInfoProvider.setSignedIn(true);
                }
                LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Sign in successful"));
            }
        }

        // Example: a 200 response with a token gives SUCCESS, a 200 response with no token on the
        // external path gives UNAUTHORIZED, and a 500 response goes to postLoginError with no type
        // and ends as ERROR.
        if (loginSuccess) {
            listener.onAuthenticationFinished(new AuthenticationResult(ResultType.SUCCESS, null, download));
        } else if (httpStatusCode == 200) {
            // Request succeeded but gave neither a token nor usable credentials
            postLoginError(download, listener, httpStatusCode, ResultType.UNAUTHORIZED);
        } else {
            postLoginError(download, listener, httpStatusCode, null);
        }
    }

    /**
     * An explicit resultType always wins. Otherwise a 401 with a non-empty body gives
     * UNAUTHORIZED, and any other case, including a 401 with an empty body, gives ERROR. The body
     * text is attached in every case.
     */
    private static void postLoginError(final URLDownload download,
                                       final AuthenticationListener listener,
                                       final int httpStatusCode,
                                       final ResultType resultType) {
        final AuthenticationResult result;

        if (resultType != null) {
            result = new AuthenticationResult(resultType, download.getResponseAsUTF8String(), download);
        } else {
            if (download.getDownloadedBytes().length > 0 && httpStatusCode == 401) {
                result = new AuthenticationResult(ResultType.UNAUTHORIZED, download.getResponseAsUTF8String(), download);
            } else {
                result = new AuthenticationResult(ResultType.ERROR, download.getResponseAsUTF8String(), download);
            }
        }

        listener.onAuthenticationFinished(result);
    }

    public void performForgotPasswordRequest(final String email,
                                             final String urlString,
                                             final ForgotPasswordListener listener) {
        // An unparsable URL throws before any request is queued or any analytics event is written.
        final URL URL = URLDownload.getUrlFromString(urlString);

        if (URL == null) {
            throw new IllegalStateException("Invalid URL.");
        }

        final URLDownload urlDownload = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(URL);
        urlDownload.setRequestMethod(URLDownload.RequestMethod.POST);
        urlDownload.setContentType("application/json");
        final ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest(email);
        // The request object is serialized by Gson into a UTF-8 JSON body.
        final byte[] content = new GsonBuilder().create()
            .toJson(forgotPasswordRequest)
            .getBytes(Charset.forName("UTF-8"));
        urlDownload.setBytesToUpload(content);
        urlDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(final URLDownload download, final boolean succeeded, final Exception error) {
                final int httpStatusCode = download.getHttpStatusCode();
                // Success needs both transport success and a status of 200, 201 or 206. For
                // example, 204 counts as a failure and the listener receives null.
                final boolean requestSuccess = succeeded
                    && (httpStatusCode == 200
                    || httpStatusCode == 201
                    || httpStatusCode == 206);

                if (requestSuccess) {
                    final String data = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
                    final Gson gson = new GsonBuilder().create();
                    // The body is parsed into the response type by Gson.
                    final ForgotPasswordResponse response = gson.fromJson(data, ForgotPasswordResponse.class);
                    listener.onForgotPasswordFinished(response);
                } else {
                    listener.onForgotPasswordFinished(null);
                }
            }
        });

        // The analytics event is written before the download is queued, so it is recorded even if
        // the request later fails.
        LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Forgot password request started"));
        // The completion listener runs later, when the queued download finishes.
        mUrlDownloadQueue.queueDownload(urlDownload);
    }

    public void performRegisterUserRequest(final HashMap<String, String> parameterMap,
                                           final String urlString,
                                           final RegistrationListener listener) {
        // Same URL rule as the forgot-password request: an invalid string throws at once.
        final URL URL = URLDownload.getUrlFromString(urlString);

        if (URL == null) {
            throw new IllegalStateException("Invalid URL.");
        }

        final URLDownload urlDownload = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(URL);
        urlDownload.setRequestMethod(URLDownload.RequestMethod.POST);
        urlDownload.setContentType("application/json");
        // The parameter map becomes a flat JSON object of string values, for example
        // {"email":"..."}.
        final JSONObject jsonObject = new JSONObject(parameterMap);
        final byte[] content = jsonObject.toString().getBytes(Charset.forName("UTF-8"));
        urlDownload.setBytesToUpload(content);
        urlDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(final URLDownload download, final boolean succeeded, final Exception error) {
                final int httpStatusCode = download.getHttpStatusCode();
                // Same status rule as the forgot-password request: only 200, 201 or 206 together
                // with transport success count as success.
                final boolean requestSuccess = succeeded
                    && (httpStatusCode == 200
                    || httpStatusCode == 201
                    || httpStatusCode == 206);

                if (requestSuccess) {
                    final String data = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
                    final Gson gson = new GsonBuilder().create();
                    final RegistrationResponse response = gson.fromJson(data, RegistrationResponse.class);
                    listener.onRegistrationFinished(response);
                } else {
                    listener.onRegistrationFinished(null);
                }
            }
        });

        LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Registration request started"));
        mUrlDownloadQueue.queueDownload(urlDownload);
    }

    /**
     * Returns null when the object is null or has no token key, which the caller reads as "no
     * token".
     */
    private static String getAuthToken(JSONObject jsonObject) {
        String authToken = null;

        if (jsonObject != null) {
            try {
                authToken = jsonObject.getString(MAGGIO_BEARER_TOKEN_KEY);
            } catch (JSONException e) {
                // no token in response
            }
        }

        return authToken;
    }

    /**
     * Returns null instead of throwing when the body is not valid JSON.
     */
    private static JSONObject getJSONResponse(String body) {
        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(body);
        } catch (JSONException e) {
            jsonResponse = null;
        }

        return jsonResponse;
    }

    /**
     * Receives the outcome of either authentication method, once for each request.
     */
    public interface AuthenticationListener {
        void onAuthenticationFinished(final AuthenticationResult result);
    }

    /**
     * Receives the parsed response, or null on any failed request.
     */
    public interface ForgotPasswordListener {
        void onForgotPasswordFinished(final ForgotPasswordResponse response);
    }

    /**
     * Receives the parsed response, or null on any failed request.
     */
    public interface RegistrationListener {
        void onRegistrationFinished(final RegistrationResponse response);
    }
}
