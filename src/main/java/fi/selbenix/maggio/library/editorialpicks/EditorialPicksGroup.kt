/*
 * A titled list of editorial picks, the shape that downloaded JSON is parsed into.
 */
package fi.selbenix.maggio.library.editorialpicks

data class EditorialPicksGroup(
        val title: String,
        val items: List<EditorialPick>
)
