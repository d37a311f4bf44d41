/*
 * Drives slot ads by tying together the script selector, its files on disk, the selector
 * downloader and ad loading. On construction it loads any saved selector, applies its saved state
 * and ad list, and then asks for a fresh download; if nothing is saved, it downloads straight
 * away. Page views ask the selector for an ad, and each result is turned into a SlotAdFlight, with
 * the selector state saved. Load events from the ad manager enable ads and count down the set of
 * pending downloads until onAllAdsComplete fires.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

class SlotAdManager implements SlotAdSelectorDownloaderListener {
    interface Listener {
        void onAdAvailable(SlotAdFlight flight, String identifier);
        void onAdSelectorInjected();
        void onAllAdsComplete();
    }
    /**
     * Starts as a PreInitSlotAdSelector and is replaced once a script is built from disk or from a
     * download, so calls made before then go to the pre-init selector.
     */
    private ISlotAdSelector mSlotAdSelector;
    private final AdManagerInternal mAdManagerInternal;
    private final AdLoading mAdLoading;
    private final Listener mListener;
    private final File mSlotAdContainer;
    private final SlotAdFiles mSlotAdFiles;
    private final ISlotAdSelectorDownloader mAdSelectorDownloader;

    private boolean mIsDownloadingAds;
    /**
     * Holds ids whose download was started by processAdList; an id leaves the set when its load
     * either succeeds or fails.
     */
    private final Set<String> mDownloadingSlotAds = new HashSet<String>();

    private final ReadWriteKeyValueStore mGlobalParameters;

    SlotAdManager(SlotAdFiles slotAdFiles, ISlotAdSelectorDownloader adSelectorDownloader,
                  File slotAdContainer, AdManagerInternal adManagerInternal,
                  AdLoading adLoading, AdManagerListening adManagerListening,
                  ReadWriteKeyValueStore globalParameters, Listener listener) {
        mAdManagerInternal = adManagerInternal;
        mAdLoading = adLoading;
        mSlotAdContainer = slotAdContainer;
        mGlobalParameters = globalParameters;
        mListener = listener;
        mSlotAdFiles = slotAdFiles;

        mSlotAdSelector = new PreInitSlotAdSelector();

        mAdSelectorDownloader = adSelectorDownloader;
        // The listener is registered before loadAdSelector runs, so a download triggered by the
        // load has somewhere to report.
        mAdSelectorDownloader.setListener(this);

        addPersistentListener(slotAdContainer, adManagerListening);

        loadAdSelector();
    }

    boolean isDownloadingAds() {
        return mIsDownloadingAds;
    }

    /**
     * If the selector returns JSON that does not resolve to an ad, the listener still gets a null
     * flight with the identifier.
     */
    void pageViewDidOccur(final String slotName, String identifier, boolean sendSuccessIfNoAdsAvailable) {
        String adJson = mSlotAdSelector.getAd(slotName);
        if (adJson != null) {
            SlotAdFlight flight = processAdJson(adJson, slotName);
            postAdToListener(flight, identifier, mListener);
        } else {
            // A call with no ad, a null identifier and the flag false posts nothing at all.
            if (identifier != null || sendSuccessIfNoAdsAvailable) {
                postAdToListener(null, identifier, mListener);
            }
        }
    }

    SlotAdFlight nextFlightForSlot(String slotName) {
        String adJson = mSlotAdSelector.getAd(slotName);
        if (adJson != null) {
            return processAdJson(adJson, slotName);
        }
        return null;
    }

    void refresh() {
        mAdSelectorDownloader.download();
    }

    private void addPersistentListener(final File slotAdContainer, final AdManagerListening adManagerListening) {
        adManagerListening.addPersistentListener(new AdManager.PersistentListener() {
            @Override
            public void onLoaded(String identifier, File source) {
                // Only events for this manager's own container count; loads in other folders are
                // ignored.
                if (slotAdContainer.equals(source)) {
                    mSlotAdSelector.enableAd(identifier);
                    updateDownloadingSlotAds(identifier);
                }
            }

            @Override
            public void onLoadFailed(String identifier, File source) {
                if (slotAdContainer.equals(source)) {
                    updateDownloadingSlotAds(identifier);
                }
            }
        });
    }

    /**
     * Ids that are not in the set are ignored, so onAllAdsComplete fires only when the last
     * tracked download finishes, and only once each time the set empties.
     */
    private void updateDownloadingSlotAds(String identifier) {
        if (mDownloadingSlotAds.contains(identifier)) {
            mDownloadingSlotAds.remove(identifier);
            if (mDownloadingSlotAds.size() == 0) {
                mIsDownloadingAds = false;
                mListener.onAllAdsComplete();
            }
        }
    }

    private void loadAdSelector() {
        mSlotAdFiles.loadAdSelector(new SlotAdFiles.AdSelectorLoadCompletion() {
            @Override
            public void onComplete(String js, String etag) {
                if (js != null) {
                    boolean constructed = false;
                    try {
                        // If construction fails, the pre-init selector stays in place, but its
                        // state and ad list are still loaded and a refresh still follows.
                        mSlotAdSelector = new SlotAdSelector(js, mGlobalParameters);
                        constructed = true;
                    } catch (Exception e) {
                        Log.error(e);
                    }

                    // There was an ad selector on disk, so load its state and ad list.
                    loadState(new Runnable() {
                        // The refresh starts only after the saved state and ad list have been
                        // applied, so a download result cannot race with them.
                        @Override
                        public void run() {
                            refresh();
                        }
                    });

                    // Use the saved etag so that the downloader can check for changes.
                    if (constructed) {
                        // The etag is kept only for a script that built, so a broken saved script
                        // is downloaded in full rather than matched as unchanged.
                        mAdSelectorDownloader.setEtag(etag);
                    }
                } else {
                    // No existing ad selector. We have to download it from the server.
                    refresh();
                }
            }
        });
    }

    private void loadState(final Runnable callback) {
        mSlotAdFiles.loadState(new SlotAdFiles.StringLoadCompletion() {
            @Override
            public void onComplete(String json) {
                if (json != null) {
                    // Saved state is applied before the ad list is read, so the list reflects that
                    // state.
                    mSlotAdSelector.setState(json);
                }

                String adList = mSlotAdSelector.getAdList();
                if (adList != null) {
                    processAdList(adList);
                }

                // A null callback is allowed, which is how onAdSelectorDownloaded skips a further
                // refresh.
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    private static void postAdToListener(final SlotAdFlight slotAdFlight, String identifier, final Listener listener) {
        listener.onAdAvailable(slotAdFlight, identifier);
    }

    /**
     * Returns null if either the ad or the slot name is null; invalidating the flight reports a
     * not-displayed ad for this slot.
     */
    private SlotAdFlight createSlotAdFlight(final Ad ad, final String slotName) {
        SlotAdFlight slotAdFlight = null;

        if (ad != null && slotName != null) {
            Runnable invalidateCallback = new Runnable() {
                @Override
                public void run() {
                    onAdDidNotDisplay(ad, slotName);
                }
            };
            slotAdFlight = new SlotAdFlight(ad, slotName, invalidateCallback);
        }

        return slotAdFlight;
    }

    void onAdDidDisplay(final Ad ad, final String slotName) {
        mSlotAdSelector.adDidDisplay(ad.getIdentifier(), slotName);
        // Only a displayed ad saves state here; a not-displayed report changes the selector
        // without saving.
        saveState();
    }

    void onAdDidNotDisplay(final Ad ad, final String slotName) {
        mSlotAdSelector.adDidNotDisplay(ad.getIdentifier(), slotName);
    }

    private void saveState() {
        String state = mSlotAdSelector.getState();
        if (state != null) {
            mSlotAdFiles.saveState(state);
        }
    }

    /**
     * Each selection that carries a state writes that state to disk, even if no ad is found for
     * it.
     */
    private SlotAdFlight processAdJson(String json, String slotName) {
        SlotAdFlight flight = null;
        SlotAdJsonProcessor.AdProcessingResult result = SlotAdJsonProcessor.processAd(json, mAdLoading, mSlotAdContainer);
        if (result.state != null) {
            mSlotAdFiles.saveState(result.state);
        }
        if (result.ad != null) {
            flight = createSlotAdFlight(result.ad, slotName);
        }
        return flight;
    }

    private void processAdList(String adList) {
        SlotAdJsonProcessor.processAdList(adList, mAdManagerInternal, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ProcessAdListCallback() {
            @Override
            public void onDownloadAd(String id) {
                mDownloadingSlotAds.add(id);
                mIsDownloadingAds = true;
            }

            @Override
            public void onEnableAd(String id) {
                mSlotAdSelector.enableAd(id);
            }
        });

        // Fires after the ad list has been processed, including when processing stopped early on
        // bad JSON.
        mListener.onAdSelectorInjected();
    }

    /**
     * The script is saved before it is parsed, so a script that fails to build is still on disk
     * and will be tried again at the next start.
     */
    @Override
    public void onAdSelectorDownloaded(String js, String etag) {
        // Write the new stuff to disk
        mSlotAdFiles.saveAdSelector(js, etag);

        // Apply it
        ISlotAdSelector newSelector = null;
        try {
            newSelector = new SlotAdSelector(js, mGlobalParameters);
        } catch (Exception e) {
            Log.error(e);
        }
        if (newSelector != null) {
            // The old selector is released only after the new one is built, so a failed build
            // keeps the current selector working.
            mSlotAdSelector.release();
            mSlotAdSelector = newSelector;
        }

        // Load the state and process the ad list
        loadState(null);
    }
}
