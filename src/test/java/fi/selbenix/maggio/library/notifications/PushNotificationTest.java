/*
 * Follows push through one app run. After launch, the server's last registration lists two topics;
 * switching the second one off in the settings page makes the app register again without it. After
 * sign-in, the app's messaging service is built and handed two messages. An issue-id message
 * yields a notification that opens LibraryActivity, and a title-and-body message yields a second
 * one that opens LaunchActivity. Each step waits with idleUntil on the server's recorded
 * registration or on the notification manager's list, and relies on the state the steps before it
 * left.
 */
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
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;

import com.google.firebase.messaging.RemoteMessage;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.entitlements.IssueAccess;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Push against the stand-in server: the token's registration, a topic switched off, and messages handed to the service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class PushNotificationTest extends StartedApp {
    @Test
    public void tokenIsRegisteredWithTopicsReregisteredWithoutASwitchedOffOneAndMessagesNotify() throws Exception {
        Application app = StartedApp.prepareHost();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, StartedApp.launch()).setup().get();

        StartedApp.idleUntil(() -> server.lastPushRegistration != null);
        // The topics array is compared as JSON text, so order matters: new_issue before breaking.
        assertEquals("[\"new_issue\",\"breaking\"]", new JSONObject(server.lastPushRegistration).getJSONArray("topics").toString());

        // Breaking news switched off in the settings page's push settings: the token is registered again without it.
        ViewPager pager = library.findViewById(R.id.m_viewpager);
        // Six pages in all; index 5, the last, holds the push settings button.
        StartedApp.idleUntil(() -> pager.getAdapter().getCount() == 6);
        pager.setCurrentItem(5, false);
        // Idling lets the newly current page's fragment be created before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        library.findViewById(R.id.push_notification_settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = library.getSupportFragmentManager().findFragmentByTag("push notification settings");
        RecyclerView topics = settings.getView().findViewById(R.id.push_notifications_ui_topics_list);
        // The second row of the topic list; its label is checked next to be sure the right switch
        // is toggled.
        Switch breaking = topics.getChildAt(1).findViewById(R.id.push_notification_topic_switch);
        assertEquals("Breaking news", breaking.getText().toString());
        breaking.performClick();
        // The wait ends only when a new registration arrives without the topic.
        StartedApp.idleUntil(() -> !server.lastPushRegistration.contains("breaking"));
        assertEquals("[\"new_issue\"]", new JSONObject(server.lastPushRegistration).getJSONArray("topics").toString());

        // Morning issues need the reader's product.
        StartedApp.signIn("reader-password");
        // Access to morning must be in place before the issue message below is sent.
        StartedApp.idleUntil(() -> MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider().accessToProduct("morning") == IssueAccess.HAS_ACCESS);

        // A data-only message carrying an issue id and no title or body.
        Bundle data = new Bundle();
        data.putString("issue_guid", "0a1b2c3d-0000-4000-8000-000000000002");
        // The service is created directly and its callback called by hand, with no messaging
        // backend involved.
        RichiePushFirebaseMessagingService service = Robolectric.buildService(RichiePushFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification can be posted after onMessageReceived returns, so the test waits for
        // it.
        StartedApp.idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getNotification(0);
        assertNotNull(notification);
        // The saved intent is the one the pending intent would start when the notification is
        // tapped.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LibraryActivity.class.getName(), open.getComponent().getClassName());

        // A title/body message posts an alert that opens the app.
        Bundle alert = new Bundle();
        alert.putString("title", "Breaking");
        alert.putString("body", "Something happened");
        service.onMessageReceived(new RemoteMessage(alert));
        StartedApp.idleUntil(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        // Index 1 relies on the first notification still being listed ahead of the alert.
        Notification alertNotification = shadowOf(notifications).getAllNotifications().get(1);
        assertEquals("Something happened", shadowOf(alertNotification).getContentText().toString());
        assertEquals(LaunchActivity.class.getName(), shadowOf(alertNotification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
