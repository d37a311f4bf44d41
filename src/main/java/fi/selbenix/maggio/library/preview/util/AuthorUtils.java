/*
 * Switches the app between preview accounts and reports the result to a Listener.
 * switchSelectedAccount reports success at once when the loaded config already belongs to the
 * account's server. Otherwise it stores the account details, runs cleanUp and starts a reset
 * through MaggioStandalone, and the outcome arrives through onAppStateChanged. notifyListener
 * delivers the result and unregisters this object from app state changes.
 */
package fi.selbenix.maggio.library.preview.util;

import android.content.Context;
import android.support.annotation.NonNull;

import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.maggio.library.util.MaggioPrivateApi;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;

public final class AuthorUtils implements MaggioStandalone.AppStateListener {

    private final MaggioStandalone mMaggioStandalone;
    private UserProfile mUserProfile;
    private Listener mListener;

    public AuthorUtils(final UserProfile userProfile) {
        super();

        mMaggioStandalone = MaggioStandalone.INSTANCE;
        mUserProfile = userProfile;
        // Registered here and again for each reset, and removed by notifyListener, so each switch
        // reports one outcome.
        mMaggioStandalone.addAppStateListener(this);
    }

    /**
     * Clears data tied to the previous account: pending downloads, the app config (without
     * notifying), the issues ETag, all library content rows, the issues cache, the asset packs,
     * and the news directory when one exists.
     */
    public static void cleanUp(final Context context) {
        AppdataNetworkingHolder.INSTANCE.getAppdataNetworking().cancelAllDownloads();
        final UserProfile userProfile = UserProfile.newInstance(context);
        AppConfigUpdate.INSTANCE.cleanAppConfigWithoutNotifying();
        userProfile.setIssuesETag(null);
        context.getContentResolver().delete(LibraryContract.ALL, null, null);
        IOUtils.deleteDirQuietly(DataStorage.issuesCacheDir(
                context, userProfile.storageLocation()));
        File assetPacksDownloadPath = AssetPackDownloader.assetPackRootFolder(context);
        File newsDir = DataStorage.maggioNewsDir(
                context, userProfile.storageLocation());
        Helpers.deleteDirectory(assetPacksDownloadPath);
        if (newsDir != null) {
            Helpers.deleteDirectory(newsDir);
        }
    }

    public final void switchSelectedAccount(
            @NonNull final Context context, @NonNull final Account account,
            @NonNull final Listener listener) {
        mListener = listener;
        // Invalidated on both paths, before the same-server check.
        MaggioPrivateApi.invalidateInstance();
        final AppConfig appConfig = mUserProfile.getAppConfig();
        // The same server as the loaded config means no data needs replacing, so success is
        // reported without a reset.
        if (appConfig != null && appConfig.serverName.equals(account.server)) {
            notifyListener(true);
        } else {
            // The static fields are written before cleanUp and before the reset starts, so they
            // hold the new account's values while the reset runs.
            previewId = account.server;
            AuthorUtils.richieAppId = account.richieAppId;
            mUserProfile.setString("preview.accountName", account.name);
            cleanUp(context);
            mMaggioStandalone.addAppStateListener(this);
            mMaggioStandalone.startResettingApp();
        }
    }

    private void notifyListener(final Boolean success) {
        if (mListener != null) {
            mListener.onFinishLoadingConfiguration(success);
        }
        mMaggioStandalone.removeAppStateListener(this);
    }

    @Override
    public final void onAppStateChanged(@NonNull final AppState state) {
        switch (state) {
            // OK and RECOVERABLE_ERROR end the switch. The other listed states are only logged,
            // and the listener stays registered until a final state arrives.
            case OK:
                notifyListener(true);
                break;
            case RECOVERABLE_ERROR:
                notifyListener(false);
                break;

            case WAITING:
            case UNINITIALIZED:
            case SD_CARD_MISSING:
                Log.warn("Unexpected state: " + state);
                break;

            default:
                break;
        }
    }

    public interface Listener {
        void onFinishLoadingConfiguration(boolean success);
    }

    /**
     * Static, so the values written by switchSelectedAccount are shared by every AuthorUtils
     * instance and can be read without one.
     */
    public static String previewId;
    public static String richieAppId;
}
