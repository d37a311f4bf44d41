/*
 * Immutable outcome of an authentication request: the result type, the response body as text, and
 * the download that produced it.
 */
package fi.selbenix.maggio.library.login.network;

import fi.selbenix.richiekit.URLDownload;

public class AuthenticationResult {

    public enum ResultType {
        SUCCESS,
        UNAUTHORIZED,
        ERROR
    }

    public final ResultType resultType;
    /**
     * Null on success; on failure it holds the response body decoded as UTF-8.
     */
    public final String errorJson;
    public final URLDownload download;

    public AuthenticationResult(final ResultType resultType, final String errorJson, final URLDownload download) {
        this.resultType = resultType;
        this.errorJson = errorJson;
        this.download = download;
    }
}
