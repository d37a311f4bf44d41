/*
 * Reaches two non-public methods of the ad library through reflection. Each method is looked up by
 * name on its declaring class, made accessible and invoked with no arguments on the given object.
 * Failures are logged instead of thrown, and the download check then reports false.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.richiekit.Log;

import java.lang.reflect.Method;

class AdsPrivateApi {

    static void invalidateSlotAdFlight(SlotAdFlight slotAdFlight) {
        try {
            Method method = getInvalidateSlotAdFlightMethod();
            method.setAccessible(true);
            method.invoke(slotAdFlight);
        } catch (Exception expected) {
            Log.error(expected);
        }
    }

    static Method getInvalidateSlotAdFlightMethod() throws Exception {
        return SlotAdFlight.class.getDeclaredMethod("invalidate");
    }

    static boolean isDownloadingSlotAds(AdManager adsManager) {
        try {
            Method isDownloadingSlotAdsMethod = getIsDownloadingSlotAdsMethod();
            isDownloadingSlotAdsMethod.setAccessible(true);
            // The result is unboxed from the reflective call; any failure, including a failed
            // cast, lands in the catch and yields false.
            return (Boolean) isDownloadingSlotAdsMethod.invoke(adsManager);
        } catch (Exception e) {
            Log.error(e);
            return false;
        }
    }

    static Method getIsDownloadingSlotAdsMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("isDownloadingSlotAds");
    }
}
