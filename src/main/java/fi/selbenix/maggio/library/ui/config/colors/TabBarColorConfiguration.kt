package fi.selbenix.maggio.library.ui.config.colors

/**
 * Every color is a plain Int with no default, so all eight must be given.
 */
data class TabBarColorConfiguration (
    val tabBarBackgroundColor: Int,
    val tabBarTintColor: Int,
    val tabBarSelectionViewColor: Int,
    // Tab bar selected item title color.
    val tabBarSelectedItemTitleColor: Int,
    // Tab bar selected item tint color.
    val tabBarSelectedItemTintColor: Int,
    // Tab bar unselected item tint color.
    val tabBarUnselectedItemTintColor: Int,
    val tabBarUnselectedItemTitleColor: Int,
    val tabBarSelectionViewBackgroundColor: Int
)
