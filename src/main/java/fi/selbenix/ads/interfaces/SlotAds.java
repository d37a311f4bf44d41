/*
 * Records page views, optionally with a name and URL, and gives the next ad flight for a named
 * slot.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.SlotAdFlight;

public interface SlotAds {
    void pageViewDidOccur();

    void pageViewDidOccur(String name);

    void pageViewDidOccur(String name, String url);

    SlotAdFlight nextFlightForSlot(String slotName);
}
