package fi.selbenix.maggio.library.event

/**
 * How the user reached a page; value is the string written to analytics.
 */
enum class Gesture(val value: String) {
    NONE("none"),
    TAP("tap"),
    LEFT_SWIPE("leftswipe"),
    RIGHT_SWIPE("rightswipe")
}
