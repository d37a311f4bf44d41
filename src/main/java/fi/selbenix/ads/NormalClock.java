/*
 * Gives the device's current time as a new Date on each call.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;

import java.util.Date;

/**
 * The system clock.
 */
public class NormalClock implements Clock {
    @Override
    public Date getCurrentDate() {
        return new Date();
    }
}
