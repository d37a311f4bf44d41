package fi.selbenix.maggio.library.ui.tabs;

/**
 * The part of the tab bar a tab belongs to.
 */
public enum TabGroup {
    TAB_GROUP_LEFT,
    TAB_GROUP_CENTER,
    TAB_GROUP_RIGHT
}
