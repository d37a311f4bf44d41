/*
 * Requests a user token by POST to the configured URL through the download queue, reads "token"
 * from the JSON reply, and reports success or failure to a single listener. mIsDownloading allows
 * only one request in flight at a time.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.URL;

import org.json.JSONObject;

class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader {
    private final String mTokenUrl;
    private final IUrlDownloadQueue mDownloadQueue;

    private boolean mIsDownloading;
    /**
     * Only one listener is held, and setTokenListener replaces any earlier one;
     * AnalyticsEventStore registers itself in its constructor.
     */
    @Nullable
    private TokenListener mTokenListener;

    AnalyticsUserTokenDownloader(@NonNull String tokenUrl,
                                 @NonNull IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
        mTokenUrl = tokenUrl;
    }

    @Override
    public void setTokenListener(@Nullable TokenListener tokenListener) {
        mTokenListener = tokenListener;
    }

    @Override
    public void fetchUserToken() {
        // A call made while a request is in flight returns without queueing another; that
        // request's result reaches the listener instead.
        if (mIsDownloading) {
            return;
        }

        mIsDownloading = true;
        URL url = URLDownload.getUrlFromString(mTokenUrl);
        if (url == null) {
            Log.error("Invalid URL.");
            // Reset so that a later call can try again.
            mIsDownloading = false;
            return;
        }
        URLDownload tokenRequest = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        tokenRequest.setContentType("application/x-www-form-urlencoded");
        tokenRequest.setRequestMethod(URLDownload.RequestMethod.POST);
        tokenRequest.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload download, boolean success, @Nullable Exception exception) {
                // Cleared before reporting, so a listener can start a new fetch from inside its
                // callback.
                mIsDownloading = false;
                // A null response body counts as failure, whatever the success flag says.
                if (tokenRequest.getResponseAsUTF8String() != null) {
                    tokenDownloaded(tokenRequest.getResponseAsUTF8String());
                } else if (mTokenListener != null) {
                    mTokenListener.onFailedTokenDownload();
                }
            }
        });
        mDownloadQueue.queueDownload(tokenRequest);
    }

    private void tokenDownloaded(@NonNull String tokenJSON) {
        // Malformed JSON or a missing "token" key throws and is reported as a failed download.
        try {
            JSONObject object = new JSONObject(tokenJSON);
            String token = object.getString("token");
            Log.debug("Got user token.");
            if (mTokenListener != null) {
                mTokenListener.onReceivedToken(token);
            }
        } catch (Exception e) {
            Log.warn(e.toString());
            if (mTokenListener != null) {
                mTokenListener.onFailedTokenDownload();
            }
        }
    }
}
