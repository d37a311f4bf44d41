/*
 * Fetches the ad selector script through a download queue and hands each new copy, with its etag,
 * to the listener. A stored etag turns later requests into conditional ones, and a busy flag drops
 * repeat requests while one is already in flight.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

class SlotAdSelectorDownloader extends URLDownload.Listener implements ISlotAdSelectorDownloader {
    private SlotAdSelectorDownloaderListener mListener;

    private final URLDownload mAdSelectorDownload;
    private final IUrlDownloadQueue mDownloadQueue;
    private String mEtag;
    private boolean mIsDownloading = false;

    SlotAdSelectorDownloader(IUrlDownloadQueue downloadQueue, URLDownload adSelectorDownload) {
        mDownloadQueue = downloadQueue;
        mAdSelectorDownload = adSelectorDownload;
        // Resuming is turned off, so each fetch gets the whole script rather than continuing a
        // partial one.
        mAdSelectorDownload.setCanTryResume(false);
        mAdSelectorDownload.setListener(this);
        mAdSelectorDownload.setRequestHeader("Richie-SDK-Version", "119");
    }

    @Override
    public void setListener(SlotAdSelectorDownloaderListener listener) {
        mListener = listener;
    }

    @Override
    public void setEtag(String etag) {
        mEtag = etag;
    }

    @Override
    public void download() {
        // Calls made while a download is in flight are dropped rather than queued, so a refresh
        // can be lost.
        if (mIsDownloading) {
            // Don't try to do anything since we are busy!
            return;
        }

        // Once set, the header is sent with every later request, and it changes only when the etag
        // does.
        if (mEtag != null) {
            // Only download the ad selector again if it has changed.
            mAdSelectorDownload.setRequestHeader("If-None-Match", mEtag);
        }

        mDownloadQueue.queueDownload(mAdSelectorDownload);
        mIsDownloading = true;
    }

    @Override
    public void onCompletion(URLDownload download, boolean succeeded, Exception exception) {
        if (mListener == null) {
            // setListener must be called before any download completes.
            throw new IllegalStateException("Listener has not been set");
        }

        // Cleared before the result is checked, so a failed or unchanged fetch still allows the
        // next download call.
        mIsDownloading = false;

        // A not-modified reply is neither 200 nor 206, so an unchanged script passes nothing to
        // the listener.
        boolean hasSuccessfulResponse = download.getHttpStatusCode() == 200 || download.getHttpStatusCode() == 206;
        if (succeeded && hasSuccessfulResponse) {
            // Pass the new ad selector to the listener.
            String js = download.getResponseAsUTF8String();
            if (js != null) {
                String etag = download.getEtag();
                mListener.onAdSelectorDownloaded(js, etag);
                // The etag is stored only after the listener has taken the new script, and a null
                // etag from the response clears the conditional header for later requests.
                setEtag(etag);
            }
        }
    }
}
