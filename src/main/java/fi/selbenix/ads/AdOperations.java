/*
 * Keeps one in-flight URLDownload per ad in mDownloads so that deleting an ad or its container can
 * cancel it, while AdStates holds the ads and their states. loadAd either reuses a matching ad or
 * puts a new one, which is copied from a file URL or downloaded to a temporary zip. install then
 * runs on the executor to write the ad directory and either mark the ad loaded or fail it.
 * Completion paths check the ad's state or its presence in AdStates to notice that it was deleted
 * while work was in flight.
 */
package fi.selbenix.ads;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.Unzip;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

/**
 * Downloads (or copies, for a file URL) ad packages into their container, unpacks zip packages
 * and deletes ads, moving each Ad through NEW, DOWNLOADING or COPYING, to EXISTS or DELETED, and
 * telling the AdManager's persistent listeners. Called on the main thread; files are handled on
 * the manager's executor.
 */
class AdOperations {
    private final AdManager mAdManager;
    private final AdStates mAdStates;
    private final IUrlDownloadQueue mDownloadQueue;
    /**
     * Keyed by the ad; an entry is added when its download is queued and removed on completion or
     * cancel.
     */
    private final Map<Ad, URLDownload> mDownloads = new HashMap<>();

    AdOperations(AdManager adManager, AdStates adStates, IUrlDownloadQueue downloadQueue) {
        mAdManager = adManager;
        mAdStates = adStates;
        mDownloadQueue = downloadQueue;
    }

    /**
     * Only a loaded ad is returned.
     */
    Ad getAd(String identifier, File containerDir) {
        Ad ad = mAdStates.getAd(identifier, containerDir);
        return ad != null && ad.getState() == Ad.State.EXISTS ? ad : null;
    }

    boolean isLoadingAd(String identifier, File containerDir) {
        Ad ad = mAdStates.getAd(identifier, containerDir);
        // Only the two transfer states count as loading; an ad that EXISTS or is DELETED does not.
        return ad != null && (ad.getState() == Ad.State.DOWNLOADING || ad.getState() == Ad.State.COPYING);
    }

    void loadAd(final String identifier, final URL url, final long contentLength, final File containerDir) {
        Ad existing = mAdStates.getAd(identifier, containerDir);
        // An ad from the same URL that isOrWillBeAvailableOnDisk is reused with no new transfer.
        // Listeners are told it loaded only when it already EXISTS; one still in transfer posts
        // onLoaded itself when install finishes.
        if (existing != null && existing.isOrWillBeAvailableOnDisk() && url.equals(existing.getRemoteURL())) {
            if (existing.getState() == Ad.State.EXISTS) {
                mAdManager.postOnLoaded(identifier, containerDir);
            }
            return;
        }
        if (existing != null) {
            // A different URL, or an ad not on disk, is replaced: deleteAd cancels its download,
            // drops it and queues removal of its directory before the new ad is put.
            deleteAd(identifier, containerDir);
        }
        final Ad ad = new Ad(identifier, url, containerDir, mAdManager);
        ad.setByteSize(contentLength);
        mAdStates.put(ad);
        mAdManager.postOnLoadStarted(identifier, containerDir);

        // A file URL is installed straight from its path, so there is no temporary package to
        // delete afterwards.
        if ("file".equals(url.getProtocol())) {
            ad.setState(Ad.State.COPYING);
            mAdManager.postOnLocalCopyStarted(identifier, containerDir);
            final File source = new File(url.getPath());
            mAdManager.getExecutor().execute(() -> install(ad, source));
            return;
        }

        ad.setState(Ad.State.DOWNLOADING);
        mAdManager.postOnDownloadStarted(identifier, containerDir);
        // The package is written as <identifier>.zip in the ad's temp dir, and mkdirs makes sure
        // that directory exists first.
        ad.getTempDir().mkdirs();
        final File packageFile = new File(ad.getTempDir(), identifier + ".zip");
        final URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToFile(url, packageFile);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onDownloadProgress(URLDownload urlDownload) {
                // A caller length of 0 or less falls back to the server's figure; for example,
                // contentLength 0 with 5000 expected reports progress out of 5000.
                long total = contentLength > 0 ? contentLength : urlDownload.getExpectedTotalContentLength();
                mAdManager.postOnDownloadProgress(identifier, containerDir, urlDownload.getReceivedTotalLength(), total);
            }

            @Override
            public void onCompletion(URLDownload urlDownload, boolean succeeded, Exception exception) {
                mDownloads.remove(ad);
                // A state other than DOWNLOADING means the ad was deleted meanwhile, so only the
                // package file is cleaned up.
                if (ad.getState() != Ad.State.DOWNLOADING) {
                    packageFile.delete();
                    return;
                }
                int status = urlDownload.getHttpStatusCode();
                // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 404
                // gives 4 and fails even when the transfer itself succeeded.
                if (succeeded && status / 100 == 2) {
                    mAdManager.getExecutor().execute(() -> {
                        install(ad, packageFile);
                        // The zip is deleted only after install has finished reading it.
                        packageFile.delete();
                    });
                } else {
                    Log.warn("Ad download failed, status " + status + ": " + url);
                    packageFile.delete();
                    fail(ad);
                }
            }
        });
        mDownloads.put(ad, download);
        mDownloadQueue.queueDownload(download);
    }

    void deleteAd(String identifier, File containerDir) {
        Ad ad = mAdStates.getAd(identifier, containerDir);
        if (ad != null) {
            cancel(ad);
            mAdStates.remove(ad);
        }
        // The directory is deleted even when no ad is known, which clears files left under
        // containerDir/identifier.
        final File dir = new File(containerDir, identifier);
        mAdManager.getExecutor().execute(() -> Helpers.deleteDirectory(dir));
    }

    void deleteContainer(final File containerDir) {
        for (Ad ad : mAdStates.getAds(containerDir)) {
            cancel(ad);
        }
        // removeContainer marks every ad DELETED and drops it, so an install still running neither
        // marks it loaded nor reports a failure.
        mAdStates.removeContainer(containerDir);
        mAdManager.getExecutor().execute(() -> Helpers.deleteDirectory(containerDir));
    }

    private void cancel(Ad ad) {
        URLDownload download = mDownloads.remove(ad);
        if (download != null) {
            download.cancel();
        }
    }

    /**
     * Runs on the executor: a directory is copied, a file is unpacked as a zip.
     */
    private void install(Ad ad, File source) {
        File dir = ad.getDir();
        // Earlier contents are cleared so the new package does not mix with stale files.
        Helpers.deleteDirectory(dir);
        boolean installed = source.isDirectory() ? Helpers.copyDirectory(source, dir) : new Unzip().extract(source, dir);
        // setLoaded is false when the ad was removed or replaced during install, so a deleted ad
        // is never reported loaded.
        if (installed && mAdStates.setLoaded(ad)) {
            mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
        } else if (ad.getState() != Ad.State.DELETED) {
            Helpers.deleteDirectory(dir);
            fail(ad);
        }
    }

    private void fail(Ad ad) {
        // Removing first sets the ad DELETED, so its later download completion only deletes the
        // package.
        mAdStates.remove(ad);
        mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
    }
}
