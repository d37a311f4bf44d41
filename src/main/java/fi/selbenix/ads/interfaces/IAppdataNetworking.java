package fi.selbenix.ads.interfaces;

import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;
import fi.selbenix.richiekit.interfaces.NetworkMetrics;
import fi.selbenix.richiekit.interfaces.UrlDownloadFactory;

/**
 * The app's networking: a download queue that is its own factory of URLDownloads and receives the
 * metrics of each finished request.
 */
public abstract class IAppdataNetworking implements IUrlDownloadQueue, UrlDownloadFactory, NetworkMetrics {
    public abstract void setSendNetworkAnalytics(boolean flag);

    public abstract EventStorePlugin getEventStorePlugin();
}
