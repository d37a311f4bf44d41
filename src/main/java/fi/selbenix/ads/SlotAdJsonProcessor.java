/*
 * Turns the selector's JSON output into ad downloads and ad lookups. processAdList walks an array
 * of ad entries, enables ads already on disk, starts loading the rest, and then deletes stored ads
 * that are no longer listed. processAd reads a single selection result into its state string and
 * the matching loaded ad.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SlotAdJsonProcessor {
    interface ProcessAdListCallback {
        void onDownloadAd(String id);
        void onEnableAd(String id);
    }
    /**
     * Each entry must have "id" and a parseable "url"; a bad entry throws into the outer catch,
     * which stops the loop and also skips the deletion pass.
     */
    static void processAdList(String json, AdManagerInternal adInternal,
                              AdLoading adLoading, File sourceDir,
                              ProcessAdListCallback callback) {
        try {
            List<String> addedIDs = new ArrayList<String>();

            JSONArray jsonData = new JSONArray(json);

            int len = jsonData.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = jsonData.getJSONObject(i);
                String id = obj.getString("id");
                URL url = new URL(obj.getString("url"));

                // A missing or non-numeric byteSize does not reject the entry; the ad is still
                // loaded, with a length of 0.
                long length;
                try {
                    length = obj.getLong("byteSize");
                } catch (Exception e) {
                    Log.debug("File size missing for ad: " + id);
                    length = 0;
                }

                // Each id triggers exactly one of the two callbacks, so a caller can track pending
                // downloads through onDownloadAd alone.
                if (adLoading.hasLoadedAd(id, sourceDir)) {
                    // We already have the ad downloaded!
                    callback.onEnableAd(id);
                } else {
                    adLoading.loadAd(id, url, length, sourceDir);
                    callback.onDownloadAd(id);
                }

                addedIDs.add(id);
            }

            // Delete any previously downloaded ads which aren't in the list of ads anymore.
            deleteRemovedAds(adInternal, adLoading, sourceDir, addedIDs);
        } catch (Exception e) {
            // An empty array is not an error: nothing is loaded, and every stored ad in sourceDir
            // is deleted because addedIDs is empty.
            Log.error(e);
        }
    }

    /**
     * Does a linear scan of addedIDs for each stored id, so the cost grows as stored ads times
     * listed ads.
     */
    private static void deleteRemovedAds(AdManagerInternal adInternal, AdLoading adLoading,
                                         File sourceDir, List<String> addedIDs) {
        for (String id : adInternal.getAdIdentifiers(sourceDir)) {
            boolean shouldDeleteAd = true;
            for (String addedID : addedIDs) {
                if (id.equals(addedID)) {
                    shouldDeleteAd = false;
                    break;
                }
            }

            if (shouldDeleteAd) {
                adLoading.deleteAd(id, sourceDir);
            }
        }
    }

    static class AdProcessingResult {
        final String state;
        final Ad ad;

        AdProcessingResult(String state, Ad ad) {
            this.state = state;
            this.ad = ad;
        }
    }
    /**
     * currentState is read before id, so a result with a state but no usable id still returns the
     * state with a null ad; if currentState is missing, both fields stay null.
     */
    static AdProcessingResult processAd(String json, AdLoading adLoading, File adContainer) {
        Ad ad = null;
        String state = null;

        try {
            JSONObject obj = new JSONObject(json);

            state = obj.getString("currentState");

            String id = obj.getString("id");
            // The literal text "null" is treated as no ad, so no lookup is made.
            if (id != null && !"null".equals(id)) {
                ad = adLoading.getAd(id, adContainer);
            }
        } catch (Exception e) {
            Log.warn(e);
        }

        return new AdProcessingResult(state, ad);
    }
}
