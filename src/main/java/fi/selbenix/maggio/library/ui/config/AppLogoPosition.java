package fi.selbenix.maggio.library.ui.config;

/**
 * Where the app logo sits in the library's tab bar.
 */
public enum AppLogoPosition {
    LEFT,
    CENTER
}
