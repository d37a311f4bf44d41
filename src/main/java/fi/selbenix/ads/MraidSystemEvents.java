/*
 * Static helpers that carry out MRAID system actions through Android intents and services: opening
 * links, saving a picture after the user confirms, playing video, adding calendar events and
 * opening the dialer. Each takes the Context to launch from, and none keeps state.
 */
package fi.selbenix.ads;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.annotation.Nullable;

import fi.selbenix.richiekit.CommonIntentLauncher;
import fi.selbenix.richiekit.Log;

import org.json.JSONObject;

class MraidSystemEvents {

    private MraidSystemEvents() {
    }


    static void openUrl(String url, @Nullable String strategy, Context context) {
        // Only the exact strategy "browser" forces the external browser; null or any other value
        // uses the general opener.
        if ("browser".equals(strategy)) {
            CommonIntentLauncher.openUrlInExternalBrowser(url, context);
        } else {
            CommonIntentLauncher.openUrl(url, context);
        }
    }

    static void storePicture(final String url, final Context context) {
        Log.debug(url);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Download Image");
        builder.setMessage("Are you sure you want to download this image?");
        builder.setCancelable(true);
        // The download is enqueued only when the user confirms; Cancel or dismissing the
        // cancelable dialog does nothing. If the DownloadManager service is unavailable, the tap
        // is ignored.
        builder.setPositiveButton("Download", (dialog, which) -> {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                downloadManager.enqueue(request);
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });

        builder.show();
    }

    static void playVideo(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the activity start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse(url), "video/*");

        CommonIntentLauncher.launchIntent(intent, context);
    }

    static void createCalendarEvent(JSONObject event, Context context) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(CalendarContract.Events.CONTENT_URI);

        new MraidCalendarEventParser().createCalendarEvent(event, intent);

        // A direct start is tried first; if it throws, for example when no calendar app handles
        // the insert, the error is logged and the same intent is retried through
        // CommonIntentLauncher.
        try {
            context.startActivity(intent);
            return;
        } catch (Exception e) {
            Log.warn("Could not add event: " + e.toString());
        }

        CommonIntentLauncher.launchIntent(intent, context);
    }

    static void openPhoneDialer(String phoneNumber, Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // The whole URL, such as "tel:123", becomes the intent data; if no app resolves it, the
        // call does nothing.
        intent.setData(Uri.parse(phoneNumber));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
