/*
 * Receives an IFileDownload's start, its byte progress, and then either the output path or the
 * failure status.
 */
package fi.selbenix.richiefetch.download;

public interface FileDownloadListener {
    void onStart(IFileDownload download);

    void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected);

    void onSucceedDownloadToPath(IFileDownload download, String outputPath, int httpCode);

    void onFailedDownload(IFileDownload download, int httpCode, Exception exception);
}
