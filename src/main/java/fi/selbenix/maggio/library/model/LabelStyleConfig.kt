package fi.selbenix.maggio.library.model

/**
 * A helper class to encapsulate a text style into a single object.
 */
class LabelStyleConfig(val fontName: String, val fontSize: Double, val color: Int)
