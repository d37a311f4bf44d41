package fi.selbenix.maggio.reader.model;

import fi.selbenix.ads.SlotAdFlight;

/**
 * A slot ad flight to be shown as its own spread at the given spread index.
 */
public class SlotAdInfo {
    private final SlotAdFlight mSlotAdFlight;
    private final int mSpreadIndex;

    public SlotAdInfo(SlotAdFlight slotAdFlight, int spreadIndex) {
        mSlotAdFlight = slotAdFlight;
        mSpreadIndex = spreadIndex;
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdFlight;
    }

    public int getSpreadIndex() {
        return mSpreadIndex;
    }
}
