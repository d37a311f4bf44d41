/*
 * Static helpers for app-wide chores: reading version details and an authorization resource
 * string, deleting a downloaded issue folder, and wiring HockeyApp crash reporting and metrics.
 * The version getters fall back to fixed strings after a failed package lookup and send the
 * failure through reportException. reportException logs the error and also saves it for HockeyApp
 * as a LoggingThrowable. setUpCrashReportSystem registers the crash manager with the shared
 * listener below, and also registers the metrics manager.
 */
package fi.selbenix.maggio.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.richiekit.Log;

import java.io.File;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;
import net.hockeyapp.android.metrics.MetricsManager;

public class Librarian {
    /**
     * Shared by every registration; returning true makes the crash manager send saved reports
     * without prompting the user.
     */
    private static CrashManagerListener sCrashManagerListener = new CrashManagerListener() {
        @Override
        public boolean shouldAutoUploadCrashes() {
            return true;
        }
    };

    /**
     * Private constructor, because the class holds only static methods.
     */
    private Librarian() {
    }

    public static String getAuthorizationIdentifier(Context context) {
        return context.getResources().getString(R.string.m_authorization_identifier);
    }

    public static String getBuildVersion(Context context) {
        try {
            // versionCode is an int turned into text, so 42 becomes "42"; if the lookup fails, the
            // failure is reported and "1" is returned.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException exception) {
            reportException("could not get package info", exception);
        }

        return "1";
    }

    public static String getClientVersion(Context context) {
        try {
            // versionName is the manifest's text as is; after a reported lookup failure the method
            // falls back to "1.0".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            reportException("could not get package info", exception);
        }

        return "1.0";
    }

    public static void cleanIssueDownloadDir(Context context, String identifier, AdManager adManager) {
        // The analytics event is written first and unconditionally, even when no directory
        // resolves.
        LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Did delete issue dir")
                .withAttribute("All", 0));

        UserProfile userProfile = UserProfile.newInstance(context);
        // The folder path depends on the storage option saved in preferences, so a fresh
        // UserProfile is read on each call.
        File issueDir = DataStorage.issueDownloadDir(context, userProfile.storageLocation(), identifier);
        if (issueDir != null && issueDir.exists()) {
            // Deletion runs in the background, so the folder may still exist when this method
            // returns.
            IOUtils.deleteDirQuietlyInBackground(issueDir);
        }
        // The ad container under issueDir/ads is removed whenever a path resolved, even if the
        // folder itself did not exist.
        if (issueDir != null) {
            adManager.deleteContainer(new File(issueDir, "ads"));
        }
    }

    public static void onCreate(Activity activity) {
    }

    /**
     * Setup the HockeyApp crash reporting system for use in the current application context
     *
     * @param application Application class instance
     */
    public static void setUpCrashReportSystem(Application application) {
        CrashManager.register(application, LibraryDeployment.getHockeyAppId(application), sCrashManagerListener);
        MetricsManager.register(application);
    }

    /**
     * Send exception report to HockeyApp. To be used in places where exception is thrown but we want to recover from it
     *
     * @param message      description of the exception to be sent out
     * @param throwable    original exception that was thrown
     */
    public static void reportException(String message, Throwable throwable) {
        Log.error(message, throwable);
        // The saved LoggingThrowable carries the original stack trace and a message such as "could
        // not get package info (class ...: detail)".
        ExceptionHandler.saveException(new LoggingThrowable(message, throwable), Thread.currentThread(), null);
    }
}
