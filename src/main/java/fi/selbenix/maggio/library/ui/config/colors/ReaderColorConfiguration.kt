/*
 * Holds the reader's only color setting: an Int tint for the active spread.
 */
package fi.selbenix.maggio.library.ui.config.colors

data class ReaderColorConfiguration (
    val activeSpreadTintColor: Int
)
