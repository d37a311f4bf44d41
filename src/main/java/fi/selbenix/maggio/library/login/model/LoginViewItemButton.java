/*
 * A button of a login item with an action, name and label, whose action string maps to REGISTER,
 * FORGOT_PASSWORD or SIGN_IN, and to INVALID for anything else.
 */
package fi.selbenix.maggio.library.login.model;

public class LoginViewItemButton {
    public String action;
    public String name;
    public String label;

    /**
     * Fewer strings are recognised here than in LoginViewItem.getType. For example,
     * "sign_in_external" gives INVALID.
     */
    public LoginViewItem.Type getType() {
        if (this.action.equals("register")) {
            return LoginViewItem.Type.REGISTER;
        } else if (this.action.equals("forgot_password")) {
            return LoginViewItem.Type.FORGOT_PASSWORD;
        } else if (this.action.equals("sign_in")) {
            return LoginViewItem.Type.SIGN_IN;
        }

        return LoginViewItem.Type.INVALID;
    }

    @Override
    public String toString() {
        return "LoginViewItemButton{" +
                "action='" + action + '\'' +
                ", name='" + name + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
