/*
 * OkHttp callback that turns a finished call into notifications on its URLDownload and then on a
 * Listener. The body has already been consumed by BodyDownloadInterceptor, so onResponse only
 * reports and closes. updateDownloadWithResponse is the static helper that interceptor uses to
 * copy the status, flattened headers and ETag onto the download.
 */
package fi.selbenix.richiekit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

public class CallbackProcessor implements Callback {

  public interface Listener {
    void onDownloadCompleted(URLDownload download);
  }

  private final Listener mListener;
  private final URLDownload mDownload;

  public CallbackProcessor(URLDownload download, Listener listener) {
    mDownload = download;
    mListener = listener;
  }

  @Override
  public void onFailure(Call call, IOException e) {
    Log.debug("Download failed for URL: " + mDownload.getURL());

    mDownload.notifyListenerOnDownloadComplete(false, e);
    mDownload.notifyMetricsListener();

    mListener.onDownloadCompleted(mDownload);
  }

  /**
   * OkHttp calls this for any HTTP status, so a 404 is still reported as completed with true. A
   * canceled download is closed without any notifications.
   */
  @Override
  public void onResponse(Call call,
    Response response) throws IOException {
    if (mDownload.isCanceled()) {
      response.close();
      return;
    }

    Log.debug("Download completed successfully, URL: "
      + mDownload.getURL() + ", status: " + mDownload.getHttpStatusCode());

    mDownload.notifyMetricsListener();
    mDownload.notifyListenerOnDownloadComplete(true, null);

    mListener.onDownloadCompleted(mDownload);
    response.close();
  }

  static void updateDownloadWithResponse(URLDownload download, Response response) {
    if (response == null) return;

    download.setHttpStatusCode(response.code());
    download.setResponseHeaders(
        HeaderUtils.getFlattenedHeaderFields(response.headers().toMultimap()));
    download.setEtag(response.header("ETag"));
  }
}
