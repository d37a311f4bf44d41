/*
 * Keeps string values in memory, each with a creation date and a maximum age, and mirrors the
 * whole map to a JSON file after every change. Each write is built on the caller's thread and
 * saved on the supplied executor. readPersistedValues loads that file back and discards expired
 * entries. Expiry is checked against the injected Clock both at load time and lazily in get, which
 * removes stale keys as they are read.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

class KeyValueStore implements ReadWriteKeyValueStore {
    /**
     * 180 days in milliseconds (15,552,000,000), equal to the default in set(key, value) once
     * converted from seconds.
     */
    private static final long SIX_MONTHS_MILLISECONDS = 180L * 24 * 60 * 60 * 1000;

    private final File mEntriesFile;
    private final Executor mExecutor;
    private final Clock mClock;
    private final Map<String, Entry> mEntries = new HashMap<>();

    KeyValueStore(File entriesFile, Executor executor, Clock clock) {
        mEntriesFile = entriesFile;
        mExecutor = executor;
        mClock = clock;
    }

    void readPersistedValues() {
        JSONObject jsonObject = Helpers.loadJsonObject(mEntriesFile);
        // A file that cannot be loaded leaves the current in-memory entries untouched.
        if (jsonObject == null) {
            return;
        }

        // Expired entries are dropped here, but the file is not rewritten until the next change.
        Map<String, Entry> allowedEntries = getPrunedEntries(getValidatedEntries(jsonObject));
        mEntries.clear();
        mEntries.putAll(allowedEntries);
    }

    void clear() {
        mEntries.clear();
        persistValues();
    }

    @Override
    public void set(String key, String value) {
        // 180 days in seconds (15,552,000); the overload multiplies by 1000, which matches
        // SIX_MONTHS_MILLISECONDS.
        double persistInSeconds = 180 * 24 * 60 * 60;
        set(key, value, persistInSeconds);
    }

    @Override
    public void set(String key, String value, double persistInSeconds) {
        // A null value deletes the key instead of storing it. The age is truncated to whole
        // milliseconds, so 1.5 s becomes 1500 ms and 0.0004 s becomes 0, which expires once one
        // millisecond has passed.
        if (value != null) {
            Entry entry = new Entry(value, mClock.getCurrentDate(), (long) (persistInSeconds * 1000));
            mEntries.put(key, entry);
        } else {
            mEntries.remove(key);
        }

        persistValues();
    }

    @Override
    public String get(String key) {
        Entry entry = mEntries.get(key);
        if (entry == null) {
            return null;
        }

        // An expired entry is removed and the file rewritten during the read, so get has a write
        // side effect.
        if (!isEntryValid(entry)) {
            mEntries.remove(key);
            persistValues();
            return null;
        }

        return entry.getValue();
    }

    private boolean isEntryValid(Entry entry) {
        long currentTime = mClock.getCurrentDate().getTime();
        long creationTime = entry.getCreationDate().getTime();
        // Inclusive bound: an entry created at 1,000 ms with a max age of 500 is still valid at
        // 1,500 and expired at 1,501.
        return (currentTime - creationTime <= entry.getMaxAge());
    }

    private static Map<String, Entry> getValidatedEntries(JSONObject jsonObject) {
        Map<String, Entry> result = new HashMap<>();

        for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
            String key = iterator.next();

            Entry validEntry;
            try {
                JSONObject entryObject = jsonObject.getJSONObject(key);
                validEntry = new Entry(entryObject);
            } catch (JSONException e) {
                Log.error(e);
                // One malformed entry discards every entry, not just the bad one, so
                // readPersistedValues ends with an empty map.
                result.clear();
                return result;
            }

            result.put(key, validEntry);
        }

        return result;
    }

    private Map<String, Entry> getPrunedEntries(Map<String, Entry> unprunedEntries) {
        Map<String, Entry> prunedEntries = new HashMap<>();

        for (String key : unprunedEntries.keySet()) {
            Entry entry = unprunedEntries.get(key);
            if (isEntryValid(entry)) {
                prunedEntries.put(key, entry);
            }
        }

        return prunedEntries;
    }

    private void persistValues() {
        // The JSON snapshot is taken now, so later map changes don't affect this write; if any
        // entry fails to serialize, nothing is saved.
        JSONObject jsonObject = new JSONObject();

        for (String key : mEntries.keySet()) {
            Entry entry = mEntries.get(key);

            try {
                jsonObject.put(key, entry.getJsonObject());
            } catch (JSONException e) {
                Log.error(e);
                return;
            }
        }

        mExecutor.execute(() -> Helpers.saveStringToDisk(mEntriesFile, jsonObject.toString()));
    }

    static class Entry {
        static final String VALUE_KEY = "value";
        static final String CREATION_DATE_KEY = "creation_date";
        static final String MAX_AGE_KEY = "max_age";

        private final String mValue;
        private final Date mCreationDate;
        private final long mMaxAge;

        Entry(String value, Date creationDate, long maxAge) {
            mValue = value;
            mCreationDate = creationDate;
            mMaxAge = maxAge;
        }

        /**
         * Reads the shape that getJsonObject writes; getString and getLong throw JSONException on
         * missing keys, which getValidatedEntries turns into a full reset.
         */
        Entry(JSONObject entryObject) throws JSONException {
            mValue = entryObject.getString(VALUE_KEY);

            // Entries stored with only a "date" key get the default max age
            if (entryObject.has("date")) {
                mCreationDate = new Date(entryObject.getLong("date"));
                mMaxAge = SIX_MONTHS_MILLISECONDS;
            } else {
                mCreationDate = new Date(entryObject.getLong(CREATION_DATE_KEY));
                mMaxAge = entryObject.getLong(MAX_AGE_KEY);
            }
        }

        String getValue() {
            return mValue;
        }

        Date getCreationDate() {
            return mCreationDate;
        }

        long getMaxAge() {
            return mMaxAge;
        }

        JSONObject getJsonObject() {
            try {
                JSONObject entryObject = new JSONObject();
                entryObject.put(VALUE_KEY, mValue);
                entryObject.put(CREATION_DATE_KEY, mCreationDate.getTime());
                entryObject.put(MAX_AGE_KEY, mMaxAge);
                return entryObject;
            } catch (JSONException e) {
                Log.error(e);
                return null;
            }
        }
    }
}
