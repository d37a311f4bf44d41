/*
 * Receives a downloaded ad selector script together with its etag.
 */
package fi.selbenix.ads.interfaces;

public interface SlotAdSelectorDownloaderListener {
    void onAdSelectorDownloaded(String js, String etag);
}
