package fi.selbenix.maggio.library.login.network;

/**
 * The forgot-password endpoint's JSON answer; error is the message to show when success is false.
 */
public class ForgotPasswordResponse {
    private boolean success;
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
