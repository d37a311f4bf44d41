/*
 * Serves the slot ad selector interface before a real selector has been injected: the getters
 * return null, and every other call except getAd and release only logs a warning. getAd returns
 * null without logging, so slot lookups find no ad.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.richiekit.Log;

class PreInitSlotAdSelector implements ISlotAdSelector {
    PreInitSlotAdSelector() {
    }

    @Override
    public String getState() {
        Log.warn("Slot ad selector has not been injected.");
        return null;
    }

    @Override
    public void setState(String state) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public void enableAd(String identifier) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public String getAdList() {
        Log.warn("Slot ad selector has not been injected.");
        return null;
    }

    /**
     * Unlike the other methods this logs nothing; null means no ad for the slot.
     */
    @Override
    public String getAd(String slotName) {
        return null;
    }

    @Override
    public void adDidDisplay(String adIdentifier, String slotName) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public void adDidNotDisplay(String adIdentifier, String slotName) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public void release() {
    }
}
