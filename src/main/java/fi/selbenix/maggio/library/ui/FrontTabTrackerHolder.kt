/*
 * Holds one process-wide FrontTabTracker; it is a var, so it can be replaced.
 */
package fi.selbenix.maggio.library.ui

object FrontTabTrackerHolder {
    var frontTabTracker = FrontTabTracker()
}
