/*
 * OkHttp interceptor that, for requests tagged with a URLDownload, records the response on the
 * download and consumes the body itself through BodyDownload. Failures and cancellation are raised
 * as IOException so the call reports them as a failure. Listeners hear of the response, and of
 * progress before and after the body is read.
 */
package fi.selbenix.richiekit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

class BodyDownloadInterceptor implements Interceptor {
  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Response response = chain.proceed(request);
    ResponseBody body = response.body();
    if ((body == null) || !(request.tag() instanceof URLDownload)) {
      return response;
    }
    URLDownload download = (URLDownload) request.tag();
    if (download.isCanceled()) {
      throw new IOException("download is canceled");
    }
    CallbackProcessor.updateDownloadWithResponse(download, response);
    download.notifyListenerOnReceivedResponse();
    // When the response interceptor declines, the body is left unread and the response is returned
    // unchanged.
    if (!download.getResponseInterceptor().shouldDownloadBody(response.code(),
        download.getRequestMethod(), download.getResponseHeaders())) {
      return response;
    }
    download.notifyListenerOnDownloadProgress();
    long bodySize = body.contentLength();
    boolean succeeded;
    if ((download.checkForFullFileInNextRetry()) && (bodySize == 1)) {
      // This means that file already has full file.
      Log.debug("Full file exists on disk already.");
      succeeded = true;
      download.onProgressUpdate(bodySize, bodySize);
    } else {
      succeeded = BodyDownload.downloadBody(download, body);
    }
    if (!succeeded) {
      throw new IOException("download body failed");
    }
    download.notifyListenerOnDownloadProgress();
    return response;
  }
}
