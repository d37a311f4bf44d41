package fi.selbenix.richiefetch.download;

/**
 * Progress of one file in a FilesDownload: downloadState 0 (not started), 1 (started) or 2
 * (finished or failed).
 */
class FileDownloadState {
    int downloadState;
    long totalBytesReceived;
}
