package fi.selbenix.maggio.library.ui

/**
 * Holds the app's one ScreenTracker.
 */
object ScreenTrackerHolder {
    val screenTracker = ScreenTracker()
}
