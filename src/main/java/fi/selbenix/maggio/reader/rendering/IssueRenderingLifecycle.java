/*
 * Creates the native common bitmap and palette managers of one issue and invalidates them again.
 * Two callback streams feed it: the load listener reports where the issue's common bitmap store
 * lives, and the rendering-context callbacks open and close the managers. Events for other issue
 * IDs are ignored. Managers are created only once the store info has arrived, and at most once
 * until an end event invalidates them. create returns null when the native libraries cannot be
 * loaded.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.maggio.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.richiekit.Log;

import java.io.File;

/**
 * Creates and invalidates the native common bitmap and palette managers of an issue.
 */
public class IssueRenderingLifecycle implements CommonBitmapManagerInfoLoadListener, IssueRenderingLifecycleListener {

    private String mIssueID;
    private boolean mCommonBitmapStoreInfoLoaded;
    private boolean mManagersCreated;
    /**
     * Absolute path of the common bitmap store, used as the key for all four native calls.
     */
    private String mCommonManagersFileIdentifier;

    private IssueRenderingLifecycle(String issueID) {
        mIssueID = issueID;
    }

    /**
     * Logs the link error and returns false if either library fails to load.
     */
    public static boolean loadNativeLibraries() {
        try {
            System.loadLibrary("vpx");
            System.loadLibrary("maggio_native");
            return true;
        }
        catch (UnsatisfiedLinkError e) {
            Log.error(e);
        }

        return false;
    }

    /**
     * Callers get null when the native libraries are unavailable and must check for it.
     */
    public static IssueRenderingLifecycle create(String issueID) {
        if (loadNativeLibraries()) {
            return new IssueRenderingLifecycle(issueID);
        }
        return null;
    }

    @Override
    public boolean isCommonBitmapManagerLoaded() {
        return mManagersCreated;
    }

    @Override
    public void loadedCommonBitmapManagerInfoForIssue(Issue issue) {
        if (!issue.getID().equals(mIssueID)) {
            return;
        }

        mCommonBitmapStoreInfoLoaded = true;
        String commonBitmapStorePath = issue.getCommonBitmapStorePath();
        // A missing store path becomes empty, so the identifier resolves to the issue base
        // directory itself.
        if (commonBitmapStorePath == null) {
            commonBitmapStorePath = "";
        }
        mCommonManagersFileIdentifier = new File(issue.getIssueBasePath(), commonBitmapStorePath).getAbsolutePath();
    }

    @Override
    public void issueRenderingContextDidBeginForIssue(String issueID) {
        if (!issueID.equals(mIssueID)) {
            return;
        }

        // A begin event that arrives before the store info is dropped and not replayed; creation
        // waits for the next begin after loading.
        if (!mCommonBitmapStoreInfoLoaded) {
            return;
        }
        if (mManagersCreated) {
            return;
        }

        if (mCommonManagersFileIdentifier == null) {
            throw new IllegalStateException("Common managers id can't be null for issueID:" + issueID);
        }

        loadCommonBitmapManager(mCommonManagersFileIdentifier);
        createCommonPaletteManager(mCommonManagersFileIdentifier);
        // The flag turns repeated begin events into no-ops until an end event resets it.
        mManagersCreated = true;
    }

    @Override
    public void issueRenderingContextDidEndForIssue(String issueID) {
        if (!issueID.equals(mIssueID)) {
            return;
        }

        if (!mCommonBitmapStoreInfoLoaded) {
            return;
        }
        if (!mManagersCreated) {
            return;
        }

        if (mCommonManagersFileIdentifier == null) {
            throw new IllegalStateException("Common managers id can't be null for issueID:" + issueID);
        }

        invalidateCommonBitmapManager(mCommonManagersFileIdentifier);
        invalidateCommonPaletteManager(mCommonManagersFileIdentifier);
        // Resetting the flag lets the next begin event create the managers again.
        mManagersCreated = false;
    }

    /**
     * All four native functions take the same identifier, which pairs each creation with its
     * invalidation.
     */
    public static native void loadCommonBitmapManager(String id);
    public static native void createCommonPaletteManager(String id);
    public static native void invalidateCommonBitmapManager(String id);
    public static native void invalidateCommonPaletteManager(String id);

}
