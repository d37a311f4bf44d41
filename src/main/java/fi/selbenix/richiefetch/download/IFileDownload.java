/*
 * A cancellable download that reports to the listener passed to start.
 */
package fi.selbenix.richiefetch.download;

public interface IFileDownload {
    void start(FileDownloadListener listener);

    void cancel();
}
