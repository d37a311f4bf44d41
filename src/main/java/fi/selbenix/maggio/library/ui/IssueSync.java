package fi.selbenix.maggio.library.ui;

/**
 * Package-private contract for syncing issues for one account id.
 */
interface IssueSync {
    void syncIssues(String accountId);
}
