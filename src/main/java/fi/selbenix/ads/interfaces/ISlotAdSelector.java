package fi.selbenix.ads.interfaces;

/**
 * The slot ad selector script. State, ad list and ads pass as JSON text.
 */
public interface ISlotAdSelector {
    String getState();

    void setState(String state);

    void enableAd(String identifier);

    String getAdList();

    String getAd(String slotName);

    void adDidDisplay(String adIdentifier, String slotName);

    void adDidNotDisplay(String adIdentifier, String slotName);

    void release();
}
