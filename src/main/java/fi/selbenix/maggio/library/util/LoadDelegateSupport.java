/*
 * Implements every LibraryIssue.LoadDelegate callback by logging it together with the issue, at
 * warning level for a failed load and for the data processor request and at debug level otherwise.
 * No callback keeps state or acts on the issue, and the processor request returns null, so a
 * subclass can override only the callbacks it needs to act on.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.richiekit.Log;

public class LoadDelegateSupport implements LibraryIssue.LoadDelegate {

    @Override
    public void libraryIssueLoadSucceeded(final LibraryIssue libraryIssue) {
        Log.debug("libraryIssueLoadSucceeded: " + libraryIssue);
    }

    @Override
    public void libraryIssueLoadFailed(final LibraryIssue libraryIssue, final Exception error) {
        Log.warn("libraryIssueLoadFailed: " + libraryIssue, error);
    }

    @Override
    public void libraryIssueLoadCancelled(final LibraryIssue libraryIssue) {
        Log.debug("libraryIssueLoadCancelled: " + libraryIssue);
    }

    @Override
    public void libraryIssueStartedDownload(final LibraryIssue libraryIssue) {
        Log.debug("libraryIssueStartedDownload: " + libraryIssue);
    }

    @Override
    public DataProcessor dataProcessorForLibraryIssue(final LibraryIssue libraryIssue, final boolean issueEncrypted) {
        Log.warn("dataProcessorForLibraryIssue, returning null DataProcessor");
        // Returns null for encrypted and unencrypted issues alike; the flag is not consulted.
        return null;
    }

    @Override
    public void libraryIssueDownloadCompleted(final LibraryIssue libraryIssue) {
        Log.debug("libraryIssueLoadSucceeded: " + libraryIssue);
    }

    @Override
    public void libraryIssueReceivedResponse(final LibraryIssue libraryIssue, final boolean downloadResumed, final long downloadedBytesBeforeResume) {
        // The resume flag and the byte count before resuming are only logged, so a resumed
        // download is recorded but not acted on.
        Log.debug("libraryIssueReceivedResponse: " + libraryIssue + ", downloadResumed: " + downloadResumed + ", downloadedBytesBeforeResume: " + downloadedBytesBeforeResume);
    }

    @Override
    public void libraryIssueReceivedRequiredArchiveDownloadSize(final LibraryIssue libraryIssue, final long requredArchiveDownloadSize) {
        Log.debug("libraryIssueReceivedRequiredArchiveDownloadSize: " + libraryIssue + ", requredArchiveDownloadSize: " + requredArchiveDownloadSize);
    }

    @Override
    public void libraryIssueDownloadProgressed(final LibraryIssue libraryIssue, final long downloadedBytes, final long totalBytes) {
        // Progress is logged as downloaded/total bytes, one debug line per callback.
        Log.debug("libraryIssueDownloadProgressed: " + libraryIssue + ", downloadedBytes: " + downloadedBytes + "/" + totalBytes);
    }

    @Override
    public void libraryIssueReadyForPresentationPreparation(final LibraryIssue libraryIssue) {
        Log.debug("libraryIssueReadyForPresentationPreparation: " + libraryIssue);
    }

}
