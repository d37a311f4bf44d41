/*
 * Host hooks for opening an issue from its view or jumping to a bookmarked page.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;

public interface IssueCallbacks {

    void onIssueSelected(DatabaseIssue issue, View clickedView);

    void onBookmarkSelected(String issueGuid, int page);

}
