package fi.selbenix.richiekit.interfaces;

import fi.selbenix.richiekit.URLDownload;

import java.io.File;
import java.net.URL;

/**
 * Creates the URLDownloads that a download queue runs, to memory or to a file.
 */
public interface UrlDownloadFactory
{
    URLDownload downloadToMemory(URL url);

    URLDownload downloadToFile(URL url, File destination);
}
