package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.richiekit.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AlertConfiguration {
    /**
     * Used as {@link NagType}: Present the alert every time
     */
    public static final int NAG_TYPE_ALWAYS = 0;

    /**
     * Used as {@link NagType}: Present the alert only once
     */
    public static final int NAG_TYPE_ONCE = 1;

    /**
     * Type of way this alert should nag about things. Possible values are
     * always and once.
     */
    @SerializedName("nag_type")
    public String nagType;

    /**
     * Title of the alert.
     */
    public String title;

    /**
     * Identifier of the alert.
     */
    public String identifier;

    /**
     * An array of the buttons which define a way for the user to interact with the alert.
     */
    public Button buttons[];

    public static class Button {
        public String title;

        @SerializedName("actionURL")
        public String actionUrl;
    }

    /**
     * Matches "always" and "once" exactly and case-sensitively. Any other value, including null,
     * logs a warning and falls back to NAG_TYPE_ONCE.
     */
    public @NagType int getNagType() {
        if ("always".equals(nagType)) {
            return NAG_TYPE_ALWAYS;
        } else if ("once".equals(nagType)) {
            return NAG_TYPE_ONCE;
        } else {
            // Unknown values fall back to once
            Log.warn("Invalid nag type '" + nagType + "'.");
            return NAG_TYPE_ONCE;
        }
    }

    /**
     * Kept only in source, so this annotation has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NagType {
    }
}
