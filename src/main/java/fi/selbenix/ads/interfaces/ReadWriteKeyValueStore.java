/*
 * A string key-value store, where one setter also takes a persistence time in seconds.
 */
package fi.selbenix.ads.interfaces;

public interface ReadWriteKeyValueStore {
    String get(String key);

    void set(String key, String value);

    void set(String key, String value, double persistInSeconds);
}
