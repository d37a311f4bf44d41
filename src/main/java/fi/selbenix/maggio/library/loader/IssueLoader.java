package fi.selbenix.maggio.library.loader;

import fi.selbenix.maggio.library.ui.DatabaseIssue;

import java.util.List;

/**
 * This class is responsible for loading a set of Issues.
 */
public interface IssueLoader {
    /** Event listener for notifying that Issues have been loaded. */
    interface IssueLoaderListener {
        /**
         * Gets called when issues are loaded. List passed in will never be null, but it may be empty.
         * @param loader IssueLoader which loaded the Issues.
         * @param issues Loaded Issues.
         * */
        void onIssuesLoaded(IssueLoader loader, List<DatabaseIssue> issues);
    }

    /** Called when graphical context is resumed. (For example onResume in Activity) */
    void resume();

    /** Called when graphical context is paused. (For example onPause in Activity) */
    void pause();

    /** Refresh underlying issues. */
    void refresh();

    /** Set listener which gets notified when issues are loaded. */
    void setListener(IssueLoaderListener listener);
}
