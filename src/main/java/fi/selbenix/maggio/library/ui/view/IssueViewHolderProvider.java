package fi.selbenix.maggio.library.ui.view;

import android.net.Uri;
import android.support.annotation.Nullable;

import fi.selbenix.maggio.library.ui.IssueViewHolder;

/**
 * Finds the shown cell of an issue, or null when the issue is not on screen.
 */
public interface IssueViewHolderProvider {
    @Nullable
    IssueViewHolder getIssueViewHolder(Uri issueUri);
}
