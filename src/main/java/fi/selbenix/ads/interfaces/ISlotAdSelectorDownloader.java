/*
 * Downloads the slot ad selector and reports it to the listener that is set.
 */
package fi.selbenix.ads.interfaces;

public interface ISlotAdSelectorDownloader {
    void setListener(SlotAdSelectorDownloaderListener listener);

    void setEtag(String etag);

    void download();
}
