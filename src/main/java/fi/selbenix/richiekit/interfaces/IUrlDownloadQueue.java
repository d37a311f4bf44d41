/*
 * Contract for a download queue that holds an OkHttp client and a download factory, and queues,
 * prioritizes or cancels URLDownload jobs.
 */
package fi.selbenix.richiekit.interfaces;

import okhttp3.OkHttpClient;
import fi.selbenix.richiekit.URLDownload;

public interface IUrlDownloadQueue
{
    OkHttpClient getHttpClient();

    UrlDownloadFactory getUrlDownloadFactory();

    void queueDownload(URLDownload download);

    void queueDownload(URLDownload download, boolean prioritize);

    void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download);

    void cancelAllDownloads();
}
