/*
 * Callback that receives metrics for a finished HTTP request (URL, method, status, raw headers,
 * byte counts, latency in milliseconds), plus a hook to adjust a Request.Builder.
 */
package fi.selbenix.richiekit.interfaces;

import okhttp3.Request;

import java.net.URL;
import java.util.Map;

public interface NetworkMetrics
{
    void onFinished(URL url,
                    String method,
                    int HTTPStatus,
                    Map<String, String> rawRequestHeaders,
                    Map<String, String> rawResponseHeaders,
                    long bytesSent,
                    long bytesReceived,
                    long latencyMs);

    void configureRequest(Request.Builder requestBuilder);
}
