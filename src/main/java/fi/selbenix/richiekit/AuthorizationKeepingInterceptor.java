package fi.selbenix.richiekit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * Puts the Authorization header from the URLDownload tag back when the request reaching here lacks
 * it and goes to the same host as the call's original request.
 */
class AuthorizationKeepingInterceptor implements Interceptor {
  @Override
  public Response intercept(Chain chain) throws IOException {
    Request original = chain.request();
    Request modified = original;
    if (original.tag() instanceof URLDownload) {
      String authorizationHeader = ((URLDownload) original.tag()).getRequestHeader("Authorization");
      // An Authorization header that is already present is kept unchanged.
      boolean needsAuthorizationRestored = (authorizationHeader != null)
          && (original.header("Authorization") == null)
          && original.url().host().equals(chain.call().request().url().host());
      if (needsAuthorizationRestored) {
        modified = original.newBuilder()
            .addHeader("Authorization", authorizationHeader)
            .build();
      }
    }
    return chain.proceed(modified);
  }
}
