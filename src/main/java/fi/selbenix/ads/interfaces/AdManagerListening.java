/*
 * Adds and removes AdManager listeners of two kinds, slot and persistent, each kind with its own
 * add and remove pair.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;

public interface AdManagerListening {
    void addSlotListener(AdManager.SlotListener slotListener);

    void removeSlotListener(AdManager.SlotListener slotListener);

    void addPersistentListener(AdManager.PersistentListener persistentListener);

    void removePersistentListener(AdManager.PersistentListener persistentListener);
}
