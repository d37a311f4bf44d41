package fi.selbenix.maggio.library.ui;

/**
 * A library page that can bring the cell of an issue into view.
 */
public interface IssueViewDisplayer {
    void scrollToDisplayIssue(String guid);
}
