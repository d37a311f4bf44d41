package fi.selbenix.ads;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import fi.selbenix.richiekit.Log;

/**
 * The known ads per container directory. Ads that were loaded earlier come from the ad state
 * file through AdDiskMapper; only ads in state EXISTS are written to it.
 */
class AdStates {
    private final AdDiskMapper mAdDiskMapper = new AdDiskMapper();
    /**
     * Container path to ad identifier to ad.
     */
    private final Map<String, Map<String, Ad>> mContainers = new HashMap<>();

    /**
     * Loads the ad state file on the manager's executor and runs onLoaded there, so it completes
     * while the main thread waits for it.
     */
    void startManager(final File baseDir, final AdManager adManager, final Runnable onLoaded) {
        adManager.getExecutor().execute(() -> {
            synchronized (AdStates.this) {
                Map<String, Properties> containers = mAdDiskMapper.loadContainers(baseDir);
                for (Map.Entry<String, Properties> container : containers.entrySet()) {
                    File containerDir = new File(container.getKey());
                    for (String identifier : container.getValue().stringPropertyNames()) {
                        try {
                            Ad ad = new Ad(identifier, new URL(container.getValue().getProperty(identifier)), containerDir, adManager);
                            ad.setState(Ad.State.EXISTS);
                            put(ad);
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                }
            }
            onLoaded.run();
        });
    }

    synchronized List<String> getAdIdentifiers(File containerDir) {
        Map<String, Ad> ads = mContainers.get(containerDir.getPath());
        return ads == null ? new ArrayList<>() : new ArrayList<>(ads.keySet());
    }

    synchronized Ad getAd(String identifier, File containerDir) {
        Map<String, Ad> ads = mContainers.get(containerDir.getPath());
        return ads == null ? null : ads.get(identifier);
    }

    synchronized List<Ad> getAds(File containerDir) {
        Map<String, Ad> ads = mContainers.get(containerDir.getPath());
        return ads == null ? new ArrayList<>() : new ArrayList<>(ads.values());
    }

    synchronized void put(Ad ad) {
        Map<String, Ad> ads = mContainers.get(ad.getContainerDir().getPath());
        if (ads == null) {
            ads = new HashMap<>();
            mContainers.put(ad.getContainerDir().getPath(), ads);
        }
        ads.put(ad.getIdentifier(), ad);
    }

    /**
     * Marks the ad as on disk and saves it in the ad state file, unless it was removed meanwhile.
     */
    synchronized boolean setLoaded(Ad ad) {
        if (getAd(ad.getIdentifier(), ad.getContainerDir()) != ad) {
            return false;
        }
        ad.setState(Ad.State.EXISTS);
        mAdDiskMapper.add(ad);
        return true;
    }

    synchronized void remove(Ad ad) {
        Map<String, Ad> ads = mContainers.get(ad.getContainerDir().getPath());
        if (ads != null && ads.get(ad.getIdentifier()) == ad) {
            ads.remove(ad.getIdentifier());
            mAdDiskMapper.remove(ad.getIdentifier(), ad.getContainerDir());
        }
        ad.setState(Ad.State.DELETED);
    }

    synchronized void removeContainer(File containerDir) {
        Map<String, Ad> ads = mContainers.remove(containerDir.getPath());
        if (ads != null) {
            for (Ad ad : ads.values()) {
                ad.setState(Ad.State.DELETED);
            }
        }
        mAdDiskMapper.remove(containerDir);
    }
}
