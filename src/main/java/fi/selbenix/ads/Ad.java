package fi.selbenix.ads;

import fi.selbenix.richiekit.Log;

import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * <p>
 *     Ad represents a network based ad that should be downloaded on to the device and later used offline.
 * </p>
 * <p>
 *     The ad will be copied to a path inside the container on the device.
 * <p>
 */
public class Ad {

    /**
     * Ad type codes. Only these three values are defined here; nothing in this file reads them.
     */
    static final int UNKNOWN_AD = 0;
    static final int NATIVE_AD = 1;
    static final int MRAID_AD = 2;

	enum State {
		EXISTS,
		COPYING,
		DOWNLOADING,
		DELETED,
		NEW
	}

	private final String mIdentifier;
	private final File mContainerDir;
	private final URL mRemoteURL;
	private final AdManagerInternal mAdManager;
	private long mByteSize;
	private State mState = State.NEW;

	/**
	 * Main constructor
	 *
	 * <p>
	 *
	 * @param   identifier   identifier that is also the name of the copied directory
	* @param   remoteURL
	* @param   containerDir         path on the device where the ad is copied
	* @exception   IllegalArgumentException the identifier is empty
	* </p></p></p>
	 */
	Ad(String identifier, URL remoteURL, File containerDir, AdManagerInternal adManager) {
        // Throws NullPointerException for a null identifier. An empty one is rejected because
        // getDir() would then resolve to the container directory itself.
        if (identifier.length() == 0) {
            throw new IllegalArgumentException("identifier cannot be blank");
        }
		mIdentifier = identifier;
		mRemoteURL = remoteURL;
		mContainerDir = containerDir;
		mAdManager = adManager;
	}
	@Override
	public String toString() {
		return "Ad@" + Integer.toHexString(super.hashCode())
				+ "{ "
				+ "identifier='" + getIdentifier() + "'"
				+ ", url='" + getRemoteURL() + "'"
				+ ", container='" + getContainerDir() + "'"
			    ;
	}

	String getIdentifier() {
		return mIdentifier;
	}

	URL getRemoteURL() {
		return mRemoteURL;
	}

	File getContainerDir() {
		return mContainerDir;
	}

	AdManagerInternal getAdManagerInternal() {
		return mAdManager;
	}

	/**
	 * Shares the container with the ad directories, so an ad whose identifier is "RichieTempDir"
	 * would resolve to this same path.
	 */
	File getTempDir(){
		return new File(mContainerDir, "RichieTempDir");
	}

	String getLocalIndexURL() {
		URI uri = getLocalIndex().toURI();
		return uri.getScheme() + "://" + uri.getPath();
	}

	File getLocalIndex() {
		return new File(getContainerDir(), getIdentifier() + File.separator + "index.html");
	}

	long getByteSize() {
		return mByteSize;
	}

	void setByteSize(long size) {
		mByteSize = size;
	}

	File getDir() {
		return new File(mContainerDir, mIdentifier);
	}

	State getState() {
		return mState;
	}

	void setState(State state) {
		Log.debug("Setting state: " + state.toString());
		mState = state;
	}

	/**
	 * NEW and DELETED are the only states with no files present or on the way.
	 */
	boolean isOrWillBeAvailableOnDisk() {
		return mState == State.EXISTS || mState == State.COPYING
				|| mState == State.DOWNLOADING;
	}
}
