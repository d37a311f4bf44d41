package fi.selbenix.maggio.library.entitlements;

/** Where the entitlements worker's bearer token is read and its refreshed token written. */
public interface TokenGateway {
    String getToken();

    void setToken(String token);
}
