package fi.selbenix.ads.interfaces;

/**
 * Adds its own events to the analytics event store.
 */
public interface EventStorePlugin {
    void onAnalyticsLoggerInitCompleted(EventStore eventStore);

    /**
     * Called before the stored events are uploaded.
     */
    void onConsolidateEvents(EventStore eventStore);
}
