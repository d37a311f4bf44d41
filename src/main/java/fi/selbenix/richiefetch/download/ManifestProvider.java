package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

/**
 * Delivers a manifest, from disk, the network or memory.
 */
public interface ManifestProvider {
    interface Completion {
        void onComplete(Manifest manifest, boolean success);
    }

    void start(Completion completion);

    void cancel();
}
