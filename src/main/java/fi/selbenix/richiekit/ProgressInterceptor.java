/*
 * Wraps the body of each response whose request carries a URLDownload tag, so that every read from
 * it reports the running byte count and the declared length to that download. Responses without a
 * body or without such a tag pass through unchanged. The counting happens inside reads, so
 * progress follows what the consumer has actually read.
 */
package fi.selbenix.richiekit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

import java.io.IOException;

/**
 * Network interceptor that counts the body bytes of URLDownload-tagged responses as they are read
 * and reports them to the download.
 */
class ProgressInterceptor implements Interceptor {
  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Response response = chain.proceed(request);
    // The tag check also makes the cast below sound, and it means a URLDownload must be a
    // ProgressListener.
    if (response.body() == null || !(request.tag() instanceof URLDownload)) {
      return response;
    }
    return response.newBuilder()
        .body(new ProgressResponseBody(response.body(), (URLDownload) request.tag()))
        .build();
  }

  private static class ProgressResponseBody extends ResponseBody {
    private final ResponseBody mBody;
    private final ProgressListener mListener;
    private BufferedSource mSource;

    ProgressResponseBody(ResponseBody body, ProgressListener listener) {
      mBody = body;
      mListener = listener;
    }

    @Override
    public MediaType contentType() {
      return mBody.contentType();
    }

    @Override
    public long contentLength() {
      return mBody.contentLength();
    }

    @Override
    public BufferedSource source() {
      // Built once and cached, so repeated source() calls share one buffer and one running total;
      // a new wrapper per call would restart the count at zero.
      if (mSource == null) {
        mSource = Okio.buffer(new ForwardingSource(mBody.source()) {
          private long mBytesRead = 0;

          @Override
          public long read(Buffer sink, long byteCount) throws IOException {
            long read = super.read(sink, byteCount);
            // -1 marks the end of the stream and is not added, but the listener is still told,
            // with the final total; reads of 8192 and 1808 bytes then -1 report 8192, 10000 and
            // 10000.
            if (read != -1) {
              mBytesRead += read;
            }
            // contentLength() is the wrapped body's and can be -1 when the length is unknown.
            mListener.onProgressUpdate(mBytesRead, contentLength());
            return read;
          }
        });
      }
      return mSource;
    }
  }
}
