package fi.selbenix.maggio.library.login.network;

/**
 * The registration endpoint's JSON answer: on success the credentials to sign in with, else the
 * message to show.
 */
public class RegistrationResponse {
    private boolean success;
    private String username;
    private String password;
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getError() {
        return error;
    }
}
