package fi.selbenix.maggio.library.login.network;

/**
 * The JSON body of a forgot-password request.
 */
public class ForgotPasswordRequest {
    private final String email;

    public ForgotPasswordRequest(final String email) {
        this.email = email;
    }
}
