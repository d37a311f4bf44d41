/*
 * The outcome of fetchUserToken reaches a TokenListener, either as a received token or as a failed
 * download.
 */
package fi.selbenix.ads.interfaces;

public interface IAnalyticsUserTokenDownloader {
    interface TokenListener {
        void onReceivedToken(String userToken);

        void onFailedTokenDownload();
    }

    void setTokenListener(TokenListener tokenListener);

    void fetchUserToken();
}
