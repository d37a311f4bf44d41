package fi.selbenix.maggio.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.entitlements.IssueAccess;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AppdataServer;

/** Push against the stand-in server: the token's registration and an issue message handed to the service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class PushNotificationTest {
    private static AppdataServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppdataServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void tokenIsRegisteredWithTopicsAndIssueAndAlertMessagesNotify() throws Exception {
        Application app = StartedApp.prepareHost();
        StartedApp.launch();

        StartedApp.idleUntil(() -> server.lastPushRegistration != null);
        JSONObject registration = new JSONObject(server.lastPushRegistration);
        assertEquals("[\"new_issue\",\"breaking\"]", registration.getJSONArray("topics").toString());

        // Morning issues need the reader's product.
        StartedApp.signIn("reader-password");
        StartedApp.idleUntil(() -> MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider().accessToProduct("morning") == IssueAccess.HAS_ACCESS);

        Bundle data = new Bundle();
        data.putString("issue_guid", "0a1b2c3d-0000-4000-8000-000000000002");
        RichiePushFirebaseMessagingService service = Robolectric.buildService(RichiePushFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StartedApp.idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getNotification(0);
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LibraryActivity.class.getName(), open.getComponent().getClassName());

        // A title/body message posts an alert that opens the app.
        Bundle alert = new Bundle();
        alert.putString("title", "Breaking");
        alert.putString("body", "Something happened");
        service.onMessageReceived(new RemoteMessage(alert));
        StartedApp.idleUntil(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        Notification alertNotification = shadowOf(notifications).getAllNotifications().get(1);
        assertEquals("Something happened", shadowOf(alertNotification).getContentText().toString());
        assertEquals(LaunchActivity.class.getName(), shadowOf(alertNotification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
