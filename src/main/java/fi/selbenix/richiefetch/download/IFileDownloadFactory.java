/*
 * Creates a download of a URL to a path, optionally resuming partial files.
 */
package fi.selbenix.richiefetch.download;

public interface IFileDownloadFactory {
    IFileDownload getFileDownload(String url, String destinationPath, boolean resumeDownloads);
}
