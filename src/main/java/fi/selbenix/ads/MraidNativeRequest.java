/*
 * Performs an HTTP request described by a JSON object from ad content and returns the result as a
 * JSON string. handleNativeRequest reads "url" plus an optional "options" object holding "method",
 * "body" and "headers". It configures an in-memory download, queues it, and on completion passes
 * wrapResponse's text to the Callback.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class MraidNativeRequest {
    @NonNull
    private final IUrlDownloadQueue mDownloadQueue;

    MraidNativeRequest(@NonNull final IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
    }

    interface Callback {
        void onCompletion(String response);
    }

    void handleNativeRequest(@NonNull JSONObject options, @NonNull final Callback completion) {
        URL url;
        try {
            // optString yields an empty string for a missing key, which fails to parse here; on a
            // malformed URL the error is logged and the callback is never invoked.
            url = new URL(options.optString("url"));
        } catch (MalformedURLException e) {
            Log.error(e);

            return;
        }

        final URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);

        JSONObject parameters = options.optJSONObject("options");
        if (parameters == null) {
            parameters = new JSONObject();
        }

        String method = parameters.optString("method");

        if (method != null) {
            // Only POST, GET and DELETE are recognised; any other value leaves the download's
            // default method.
            switch (method) {
                case "POST":
                    download.setRequestMethod(URLDownload.RequestMethod.POST);

                    break;

                case "GET":
                    download.setRequestMethod(URLDownload.RequestMethod.GET);

                    break;

                case "DELETE":
                    download.setRequestMethod(URLDownload.RequestMethod.DELETE);

                    break;
            }
        }

        String body = parameters.optString("body");

        if (body != null) {
            byte[] bytes = body.getBytes();
            download.setBytesToUpload(bytes);
        }


        // Each header value goes through optString, so a number or boolean is sent in its string
        // form.
        JSONObject headers = parameters.optJSONObject("headers");
        if (headers != null) {
            Iterator<String> it = headers.keys();

            while (it.hasNext()) {
                String key = it.next();
                String value = headers.optString(key);
                download.setRequestHeader(key, value);
            }
        }

        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload d, boolean success, Exception exception) {
                // The HTTP status goes into the result unchanged, so a 404 still arrives as a
                // response object for the page to judge; only success being false yields the error
                // shape.
                String wrappedResponse = wrapResponse(success, d.getHttpStatusCode(), d.getResponseAsUTF8String());
                completion.onCompletion(wrappedResponse);
            }
        });

        mDownloadQueue.queueDownload(download);
    }

    /**
     * Success with status 200 and body "ok" gives {"response":{"status":200,"body":"ok"}}; failure
     * gives {"error":"network error"}. If building the JSON throws, a fixed error object is tried
     * instead, and null is returned only if that also fails.
     */
    private static String wrapResponse(boolean success, int status, String body) {
        if (success) {
            try {
                JSONObject responseObject = new JSONObject();
                responseObject.put("status", status);
                responseObject.put("body", body);

                JSONObject rootObject = new JSONObject();
                rootObject.put("response", responseObject);

                return rootObject.toString();
            } catch (JSONException e) {
                Log.error(e);

                try {
                    JSONObject errorObject = new JSONObject();
                    String message = "could not create response json";
                    errorObject.put("error", message);

                    return errorObject.toString();
                } catch (JSONException internalE) {
                    Log.error(internalE);

                    return null;
                }
            }
        } else {
            try {
                JSONObject errorObject = new JSONObject();
                String message = "network error";
                errorObject.put("error", message);

                return errorObject.toString();
            } catch (JSONException e) {
                Log.error(e);

                return null;
            }
        }
    }
}
