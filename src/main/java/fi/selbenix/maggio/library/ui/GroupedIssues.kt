package fi.selbenix.maggio.library.ui

/**
 * Models issues grouped to "has access" and "has no access"
 * categories.
 */
internal data class GroupedIssues (
        val issuesWithAccess: DatabaseIssueGroup?,
        val issuesWithNoAccess: DatabaseIssueGroup?
)
