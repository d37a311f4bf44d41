/*
 * Holds one settings button as a title, a type and a URL.
 */
package fi.selbenix.maggio.library.io.model

data class SettingsViewButton(
    val title: String,
    val type: String,
    val url: String,
)
