/*
 * Pairs a group title with the list of issues shown under it.
 */
package fi.selbenix.maggio.library.ui

internal data class DatabaseIssueGroup(
        val title: String,
        val issues: List<DatabaseIssue>
)
