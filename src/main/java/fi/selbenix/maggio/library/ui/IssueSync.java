/*
 * A single operation that synchronises issues for the given account id.
 */
package fi.selbenix.maggio.library.ui;

public interface IssueSync {
    void syncIssues(String accountId);
}
