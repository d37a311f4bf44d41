package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.Ad;

import java.io.File;
import java.net.URL;

/**
 * Loading of ad packages into container directories, keyed by ad identifier.
 */
public interface AdLoading {
    Ad getAd(String identifier, File containerDir);

    void loadAd(String identifier, URL url, long contentLength, File containerDir);

    void deleteAd(String identifier, File containerDir);

    void deleteContainer(File containerDir);

    boolean hasLoadedAd(String identifier, File containerDir);

    boolean isLoadingAd(String identifier, File containerDir);
}
