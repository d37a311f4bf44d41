/*
 * Keeps an IssueMeta-typed API on top of LibraryIssue. Construction forwards to the superclass,
 * adding a rendering lifecycle created for the same resource identifier. Each delegate or listener
 * given here is wrapped in an adapter that implements the LibraryIssue callback and forwards each
 * call to the matching IssueMeta-typed one. The adapters cast the LibraryIssue argument back to
 * IssueMeta, so any other object passed back by the superclass would raise ClassCastException.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Deprecated in favor of {@link LibraryIssue}.
 */
@Deprecated
public class IssueMeta extends LibraryIssue {
    /**
     * The constructor is package-private, so instances are created only from within this package.
     */
    IssueMeta(
        String resourceIdentifier,
        File issueDirectory,
        AdManager adManager,
        Factory factory,
        Executor bgTaskExecutor
    ) {
        super(
            resourceIdentifier,
            issueDirectory,
            adManager,
            factory,
            bgTaskExecutor,
            IssueRenderingLifecycle.create(resourceIdentifier)
        );
    }

    /**
     * Mirrors LibraryIssue.LoadDelegate method for method, with IssueMeta in place of
     * LibraryIssue. setLoadDelegate maps each call to its counterpart.
     */
    public interface LoadDelegate {
        void issueMetaLoadSucceeded(IssueMeta issue);

        void issueMetaLoadFailed(IssueMeta issue, Exception error);

        void issueMetaLoadCancelled(IssueMeta issueMeta);

        void issueMetaStartedDownload(IssueMeta issue);

        /**
         * isCompressed and archiveSize are forwarded unchanged from the superclass callback.
         */
        void issueMetaReceivedResponse(IssueMeta issue, boolean isCompressed, long archiveSize);

        void issueMetaReceivedRequiredArchiveDownloadSize(IssueMeta issueMeta, long archiveDownloadSize);

        void issueMetaDownloadProgressed(IssueMeta issueMeta, long downloadedBytes, long downloadTotalBytes);

        /**
         * The return value becomes the result of dataProcessorForLibraryIssue, so the superclass
         * receives whichever processor the delegate chooses for compressed or uncompressed data.
         */
        DataProcessor dataProcessorForIssueMeta(IssueMeta issue, boolean isCompressed);

        void issueMetaDownloadCompleted(IssueMeta issue);

        void issueMetaReadyForPresentationPreparation(IssueMeta issueMeta);
    }

    /**
     * A null delegate is passed on as null to super.setLoadDelegate, which clears the delegate
     * set earlier on LibraryIssue.
     */
    public void setLoadDelegate(LoadDelegate delegate) {
        if (delegate == null) {
            super.setLoadDelegate((LibraryIssue.LoadDelegate) null);
            return;
        }

        // The adapter captures delegate, so every callback reaches the object passed in this call.
        // Calling setLoadDelegate again hands the superclass a new adapter.
        super.setLoadDelegate(new LibraryIssue.LoadDelegate() {
            @Override
            public void libraryIssueLoadSucceeded(LibraryIssue libraryIssue) {
                delegate.issueMetaLoadSucceeded((IssueMeta)libraryIssue);
            }

            @Override
            public void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception error) {
                delegate.issueMetaLoadFailed((IssueMeta)libraryIssue, error);
            }

            @Override
            public void libraryIssueLoadCancelled(LibraryIssue libraryIssue) {
                delegate.issueMetaLoadCancelled((IssueMeta)libraryIssue);
            }

            @Override
            public void libraryIssueStartedDownload(LibraryIssue libraryIssue) {
                delegate.issueMetaStartedDownload((IssueMeta)libraryIssue);
            }

            @Override
            public DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean isCompressed) {
                return delegate.dataProcessorForIssueMeta((IssueMeta)libraryIssue, isCompressed);
            }

            @Override
            public void libraryIssueDownloadCompleted(LibraryIssue libraryIssue) {
                delegate.issueMetaDownloadCompleted((IssueMeta)libraryIssue);
            }

            @Override
            public void libraryIssueReceivedResponse(LibraryIssue libraryIssue, boolean isCompressed, long archiveSize) {
                delegate.issueMetaReceivedResponse((IssueMeta)libraryIssue, isCompressed, archiveSize);
            }

            @Override
            public void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue libraryIssue, long archiveDownloadSize) {
                delegate.issueMetaReceivedRequiredArchiveDownloadSize((IssueMeta)libraryIssue, archiveDownloadSize);
            }

            @Override
            public void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long downloadedBytes, long downloadTotalBytes) {
                delegate.issueMetaDownloadProgressed((IssueMeta)libraryIssue, downloadedBytes, downloadTotalBytes);
            }

            @Override
            public void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue) {
                delegate.issueMetaReadyForPresentationPreparation((IssueMeta)libraryIssue);
            }
        });
    }

    /**
     * Same mapping as LoadDelegate, applied to the two outcomes of startPreparingForPresentation.
     */
    public interface PreparationListener {
        void onIssueMetaPrepared(IssueMeta issue);
        void onIssueMetaPreparationFailed(IssueMeta issue, Exception error);
    }

    /**
     * listener must not be null. It is dereferenced only when the superclass reports an outcome,
     * so a null would fail then with a NullPointerException rather than here.
     */
    public void startPreparingForPresentation(final PreparationListener listener) {
        super.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
            @Override
            public void onLibraryIssuePrepared(LibraryIssue issue) {
                listener.onIssueMetaPrepared((IssueMeta)issue);
            }

            @Override
            public void onLibraryIssuePreparationFailed(LibraryIssue issue, Exception error) {
                listener.onIssueMetaPreparationFailed((IssueMeta)issue, error);
            }
        });
    }
}
