package fi.selbenix.ads;

import android.os.AsyncTask;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * <p>
 *     Loads or adds container maps from/to a persistent JSON state file.
 * </p>
 */
class AdDiskMapper {

	private File mBaseDirectory;
	/**
	 * A single thread runs saves one at a time in submission order, so the last write to reach
	 * disk reflects the latest mutation.
	 */
	private final Executor EXECUTOR = Executors.newSingleThreadExecutor();
	/**
	 * Keys are File.getPath() strings, so one directory spelled two ways gives two separate
	 * entries.
	 */
	private Map<String, Properties> mContainers = new HashMap<>();

	/**
	 * If loading fails or containers have never been saved, returns the current internal cache.
	 * @param baseDirectory The base directory holding the ad state file.
	 * @return The valid mapping of container to their ad locations within them as properties.
	 */
	Map<String, Properties> loadContainers(final File baseDirectory) {
		// The base directory is recorded even if loading fails, so add/remove still work and the
		// next save creates the file.
		mBaseDirectory = baseDirectory;
		Map<String, Properties> containers = loadDatabase(baseDirectory);
		// A null result (no file, or unreadable JSON) keeps the in-memory map. A parse error
		// partway through still returns the containers read so far, and those replace the cache.
		if(containers != null) { mContainers = containers; }
		return mContainers;
	}

	void add(Ad ad) {
		if(mBaseDirectory == null) {
			throw new IllegalStateException("Containers have not been loaded");
		}
		String containerString = ad.getContainerDir().getPath();
		Properties properties = mContainers.get(containerString);
		if(properties == null) {
			properties = new Properties();
			properties.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
			mContainers.put(containerString, properties);
		} else {
			// An identifier already in this container has its URL overwritten.
			properties.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
		}
		saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
	}

	void remove(File containerDir) {
		if(mBaseDirectory == null) {
			throw new IllegalStateException("Containers have not been loaded");
		}
		mContainers.remove(containerDir.getPath());
		saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
	}

	void remove(String identifier, File containerDir) {
		if(mBaseDirectory == null) {
			throw new IllegalStateException("Containers have not been loaded");
		}
		Properties properties = mContainers.get(containerDir.getPath());
		if(properties != null) {
			// When the container is unknown, nothing changes and nothing is saved.
			properties.remove(identifier);
			saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
		}
	}

	// Filesystem persistence
	private static File getAdStateFile(final File baseDirectory) {
		return new File(baseDirectory, "adstates.json");
	}

	private static Map<String, Properties> loadDatabase(final File baseDirectory) {
		JSONObject adData = Helpers.loadJsonObject(getAdStateFile(baseDirectory));
		Map<String, Properties> adDatabase = null;
		if (adData != null) {
			adDatabase = parseAdData(adData);
			Log.debug("Ads loaded.");
		} else {
			Log.debug("Could not load ad state data.");
		}
		return adDatabase;
	}

	private static Map<String, Properties> parseAdData(JSONObject containerToAdsJsonMapping) {
		Map<String, Properties> adDatabase = new HashMap<>();
		try {
			Iterator<?> containerIterator = containerToAdsJsonMapping.keys();
			while(containerIterator.hasNext()) {
				String containerIterationKey = (String) containerIterator.next();
				JSONObject adIdentifierToUrlMapping = containerToAdsJsonMapping.getJSONObject(containerIterationKey);

				// Fill in ad mappings
				Properties adIdentifierToUrlProperties = new Properties();
				Iterator<?> adIterator = adIdentifierToUrlMapping.keys();
				while(adIterator.hasNext()) {
					String adIteratorKey = (String) adIterator.next();
					String adUrl = adIdentifierToUrlMapping.getString(adIteratorKey);
					adIdentifierToUrlProperties.setProperty(adIteratorKey, adUrl);
				}

				// Set up container relation
				adDatabase.put(containerIterationKey, adIdentifierToUrlProperties);
			}
		} catch (Exception e) {
			Log.error("Error parsing JSON", e);
		}
		return adDatabase;
	}


	private static void saveAdDataAsync(final Map<String, Properties> adDatabase, final File baseDirectory, final Executor executor) {
		// Only the outer map is copied. Each Properties value is the same object mContainers
		// holds.
		final Map<String, Properties> tempDatabaseCopy = new HashMap<>(adDatabase);
		final AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>(){
			@Override
			protected final Void doInBackground(Void... params) {
				// Runs on the executor's thread, not the AsyncTask pool, so this lowers that
				// thread's priority.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				saveAdData(tempDatabaseCopy, baseDirectory);
				return null;
			}
		};
		saveTask.executeOnExecutor(executor);
	}

	private static void saveAdData(Map<String, Properties> adDatabase, final File baseDirectory) {
		try {
			JSONObject adIdentifierToUrlsJsonObject = new JSONObject();
			Set<String> adContainerKeySet = adDatabase.keySet();
			for(String adContainerKey: adContainerKeySet) {
				Properties adIdentifierToUrlProperties = adDatabase.get(adContainerKey);
				// File format: {"<container path>": {"<ad identifier>": "<remote url>"}}.
				adIdentifierToUrlsJsonObject.put(adContainerKey, new JSONObject(adIdentifierToUrlProperties));
			}
			String jsonString = adIdentifierToUrlsJsonObject.toString();
			File outputFile = getAdStateFile(baseDirectory);
			Helpers.saveStringToDisk(outputFile, jsonString);
		} catch (Exception e) {
			Log.error("Couldn't create JSON.", e);
		}
	}

	/**
	 * Migrates Slot Ad container directories in the mapping that begin with oldMappingBaseDir path to the newMappingBaseDir
	 * @param oldMappingBaseDir
	 * @param newMappingBaseDir
	 */
	static void migrateSlotAdContainerDirs(final File oldMappingBaseDir, final File newMappingBaseDir) {
		// Find the file to migrate mappings in
		Map<String, Properties> allContainers = loadDatabase(newMappingBaseDir);

		// If containers have not been ever saved, skip doing anything
		if(allContainers == null) { return; }

		// Keys are read from the unmodified map while the copy is changed, so the loop never
		// alters the collection it iterates.
		Map<String, Properties> fixedContainers = new HashMap<>(allContainers);
		Set<String> containerIterationDirectoryPaths = allContainers.keySet();
		// Check every container for the entry starting with mapping dir path
		for(String containerDirectoryPath: containerIterationDirectoryPaths) {
			// Find old paths
			String oldBasePath = oldMappingBaseDir.getPath();
			if(containerDirectoryPath.equals(oldBasePath) || containerDirectoryPath.startsWith(oldBasePath + File.separator)) {
				// Map to the new container directory
				String newContainerDirPath = newMappingBaseDir.getPath() + containerDirectoryPath.substring(oldBasePath.length());
				Log.verbose("Fixing container path '" + containerDirectoryPath + "' to '" + newContainerDirPath + "'");
				// Re-map old entry to the new container directory
				fixedContainers.put(newContainerDirPath, allContainers.get(containerDirectoryPath));
				fixedContainers.remove(containerDirectoryPath);
			}
		}

		// Save to disk in the same location the mapping was loaded from
		saveAdData(fixedContainers, newMappingBaseDir);
	}
}
