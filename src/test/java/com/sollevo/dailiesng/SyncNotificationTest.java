/*
 * Runs a periodic sync with no main screen open, against a local feed server. Checks the
 * notification posted for the notified article with an image, that its delete intent clears it,
 * and that turning notifications off stops it. Then follows the notification's tap intent into a
 * newly created main screen, and through newIntent into a running one. Each time it checks that
 * the notified article opens in the reader and is listed first. startedReader, listed and
 * assertTodaysWithFirst read started intents and row links and compare them with the four expected
 * articles.
 */
package com.sollevo.dailiesng;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.sollevo.dailiesng.database.Article;
import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.database.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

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
        // Robolectric's shadow records posted notifications, which are looked up below by id 35.
        final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
        Notification n;
        // The server closes at the end of this block, so the steps after it run with no feeds
        // served.
        try (FeedServer server = AppHost.serveFeeds(SyncTest.feeds())) {
            // The user opens the app and closes it; then the periodic sync runs
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            AppHost.runSync(Bundle.EMPTY);
            // Waits up to 30 s for the sync to post under id 35.
            assertTrue(AppHost.idleUntil(() -> notifications.getNotification(35) != null, 30000));
            n = notifications.getNotification(35);
            assertEquals("Squad named", n.extras.getString(Notification.EXTRA_TITLE));
            // The text is the item's description, "Squad named today.", followed by "...".
            assertEquals("Squad named today....", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertEquals(context.getString(R.string.app_name), n.getChannelId());
            assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
            // Of the two flags, only auto-cancel may be set; ongoing must not be.
            assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT));

            // Sending the delete intent must leave no notification behind.
            n.deleteIntent.send();
            AppHost.idle();
            assertEquals(0, notifications.size());

            // The articles are still unseen, but the user turned notifications off
            new Preferences(context).setShowNotifications(false);
            AppHost.runSync(Bundle.EMPTY);
            // The condition is never true, so this only idles for 3 s to give a notification time
            // to appear.
            AppHost.idleUntil(() -> false, 3000);
            assertNull(notifications.getNotification(35));
        }

        // A newer article without an image is stored after the notified one
        FeedStore.getInstance(context).insertAll(Arrays.asList(new Article("http://news.test/newer", "Newer", "Newer.", "",
                System.currentTimeMillis(), "", R.id.nav_punch, "", "")));
        // The tap intent must target the main screen, not the reader.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<MainActivity> created = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // The main screen must forward to the reader with the notified article's link, not the
        // newer one.
        Intent started = startedReader(created.get());
        assertEquals("http://dailypost.ng/b/", started.getStringExtra("feed_link"));
        ScrollingReadActivity reader = Robolectric.buildActivity(ScrollingReadActivity.class, started).setup().get();
        // Although a newer article is stored, the notified one must be listed first.
        assertTodaysWithFirst("http://dailypost.ng/b/", listed(created.get()));
        // The reader's current page must show the notified article.
        assertEquals("Squad named", ((TextView) reader.currentFragment.getView().findViewById(R.id.title)).getText().toString());

        // A running screen that receives the intent puts the article on top too
        created.pause().stop().destroy();
        // A main screen started without the tap intent lists the newer article first.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        assertTodaysWithFirst("http://news.test/newer", listed(running.get()));
        running.newIntent(tap);
        // After newIntent, the reader opens at position 0, the top of the reordered list.
        assertEquals(0, startedReader(running.get()).getIntExtra("feed_position", -1));
        assertTodaysWithFirst("http://dailypost.ng/b/", listed(running.get()));
    }

    /**
     * Pops started activities until one names the reader, passing over starts that have no
     * component or name another class.
     */
    static Intent startedReader(MainActivity main) {
        Intent started;
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (!ScrollingReadActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
        return started;
    }

    /** The links of the screen's rows once its loads are done, checked against the reader's pages. */
    static List<String> listed(MainActivity main) throws Exception {
        // Waits for the main screen's loading flag to clear, then idles another 500 ms.
        AppHost.idleUntil(() -> !MainActivity.loading, 10000);
        AppHost.idleUntil(() -> false, 500);
        List<String> links = new ArrayList<>();
        for (Article article : main.feedList) {
            links.add(article.link);
        }
        // The screen's rows and the static link list compared here must agree.
        assertEquals(links, MainActivity.articleLinks);
        return links;
    }

    /** Today's four articles, each once, the given one first. */
    static void assertTodaysWithFirst(String first, List<String> links) {
        assertEquals(first, links.get(0));
        assertEquals(new HashSet<>(Arrays.asList("http://dailypost.ng/a/", "http://dailypost.ng/b/", "http://thenationonlineng.net/c/",
                "http://news.test/newer")), new HashSet<>(links));
        // The size check together with the set check shows that no link appears twice.
        assertEquals(4, links.size());
    }
}
