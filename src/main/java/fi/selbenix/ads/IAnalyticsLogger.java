/*
 * Takes one analytics Event at a time for recording.
 */
package fi.selbenix.ads;

interface IAnalyticsLogger {
    void addAnalyticsEvent(Event event);
}
