package fi.selbenix.maggio.library.ui.config

/**
 * Defines the navigation mode for the magazines UI.
 */
enum class NavigationMode {
    AUTO,
    TABBED,
    MENU,
}
