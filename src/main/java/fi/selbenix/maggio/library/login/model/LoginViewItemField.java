package fi.selbenix.maggio.library.login.model;

/**
 * A text field of a login view item: name is the key its value is sent under ("username",
 * "password", "email", ...), label the hint shown in the field.
 */
public class LoginViewItemField {
    public String name;
    public String label;
}
