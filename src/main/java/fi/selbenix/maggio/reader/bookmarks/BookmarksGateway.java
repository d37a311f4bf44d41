package fi.selbenix.maggio.reader.bookmarks;

/**
 * Stores the reader's page bookmarks; the host app hands its implementation to Maggio.
 */
public interface BookmarksGateway {
    interface BookmarksGatewayCallback {
        void onRequestFinished(boolean success);
    }

    boolean isPageBookmarked(int pageNumber, String issueUuid);

    void addBookmark(int pageNumber, String title, String issueUuid, BookmarksGatewayCallback completion);

    void removeBookmark(int pageNumber, String issueUuid, BookmarksGatewayCallback completion);
}
