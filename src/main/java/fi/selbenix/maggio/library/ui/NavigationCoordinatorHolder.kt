package fi.selbenix.maggio.library.ui

/**
 * Holds the NavigationCoordinator of the library activity that was created last.
 */
internal object NavigationCoordinatorHolder {
    var navigationCoordinator: NavigationCoordinator? = null
}
