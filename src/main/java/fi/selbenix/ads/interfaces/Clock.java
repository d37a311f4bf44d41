/*
 * Supplies the current date, which NormalClock takes from the system time.
 */
package fi.selbenix.ads.interfaces;

import java.util.Date;

public interface Clock {
    Date getCurrentDate();
}
