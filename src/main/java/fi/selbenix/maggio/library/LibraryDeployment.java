/*
 * Holds the single deployment object, created by reflection at class load from
 * LibraryDeploymentImpl. That class must exist, extend this one and have a public no-argument
 * constructor. Subclasses must supply the authority, and may override the intent prefixes, the
 * preview flag and the assertion mode.
 */
package fi.selbenix.maggio.library;

import android.content.Context;

import fi.selbenix.richiekit.Assertions;

public abstract class LibraryDeployment {
    public static final LibraryDeployment INSTANCE;

    static {
        try {
            Class<?> clazz = Class.forName("fi.selbenix.maggio.library.LibraryDeploymentImpl");
            INSTANCE = (LibraryDeployment) clazz.newInstance();
        } catch (Exception e) {
            // Any failure, including a missing class, becomes an IllegalStateException in the
            // static block, so the first use of this class fails with ExceptionInInitializerError.
            throw new IllegalStateException("Make sure you have created class: " +
                "fi.selbenix.maggio.library.LibraryDeploymentImpl that extends " +
                LibraryDeployment.class.getName() + ": " + e);
        }
    }

    public static final String DEFAULT_ACTION_PREFIX = "fi.selbenix.maggio.library.intent.action.";
    public static final String DEFAULT_EXTRA_PREFIX = "fi.selbenix.maggio.library.intent.extra.";

    public String getActionPrefix() {
        return DEFAULT_ACTION_PREFIX;
    }

    public String getExtraPrefix() {
        return DEFAULT_EXTRA_PREFIX;
    }

    public abstract String getAuthority();

    public boolean isPreview() {
        return false;
    }

    public static String getHockeyAppId(Context context) {
        return context.getString(R.string.m_config_hockey_app_id);
    }

    public void setAssertDebugMode() {
        Assertions.setDebugBuild(false);
    }
}
