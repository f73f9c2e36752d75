package com.sollevo.dailiesng;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollevo.dailiesng.database.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import feedserver.FeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncNotificationTest {
    @Test
    public void syncWhileClosedNotifiesOfTheNewestArticleWithImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
        Notification n;
        try (FeedServer server = AppHost.serveFeeds(SyncTest.feeds())) {
            // The user opens the app and closes it; then the periodic sync runs
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            AppHost.runSync(Bundle.EMPTY);
            assertTrue(AppHost.idleUntil(() -> notifications.getNotification(35) != null, 30000));
            n = notifications.getNotification(35);
            assertEquals("Squad named", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Squad named today....", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertEquals(context.getString(R.string.app_name), n.getChannelId());
            assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
            assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT));

            n.deleteIntent.send();
            AppHost.idle();
            assertEquals(0, notifications.size());

            // The articles are still unseen, but the user turned notifications off
            new Preferences(context).setShowNotifications(false);
            AppHost.runSync(Bundle.EMPTY);
            AppHost.idleUntil(() -> false, 3000);
            assertNull(notifications.getNotification(35));
        }

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent started;
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (!ScrollingReadActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
        assertEquals("http://dailypost.ng/b/", started.getStringExtra("feed_link"));
    }
}
