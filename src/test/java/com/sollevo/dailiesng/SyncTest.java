package com.sollevo.dailiesng;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;

import com.sollevo.dailiesng.database.FeedStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feedserver.FeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    final List<String> signals = new ArrayList<>();

    @Test
    public void syncOfAllPapersStoresArticlesAndTellsTheOpenApp() throws Exception {
        MainActivity activity = start();
        FeedStore store = FeedStore.getInstance(activity);
        // No paper can be reached yet and nothing unread is stored
        assertEquals(Arrays.asList("failedall"), sync());

        try (FeedServer server = AppHost.serveFeeds(feeds())) {
            assertEquals(Arrays.asList("updatecount", "resolve"), sync());
            assertEquals(2, store.countByPaper(R.id.nav_daily_post));
            assertEquals(1, store.countByPaper(R.id.nav_nation));
            assertEquals("Rail line opens in \u1eccy\u1ecd", store.getByLink("http://thenationonlineng.net/c/").title);
            // MainActivity's observer of resolve puts them at the top of its list
            assertTrue(AppHost.idleUntil(() -> "3 new article(s).".equals(ShadowToast.getTextOfLatestToast()), 10000));

            // Nothing new: the request that finishes last decides, failed after a failure, else the counts
            List<String> again = sync();
            assertTrue(again.toString(), again.equals(Arrays.asList("failed")) || again.equals(Arrays.asList("updatecount", "resolve")));
            assertEquals(3, store.countRecent());
        }
        // Every paper fails, but unread articles are stored
        assertEquals(Arrays.asList("failed"), sync());
    }

    @Test
    public void periodicSyncWhileTheAppIsOpenFetchesEveryPaper() throws Exception {
        start();
        try (FeedServer server = AppHost.serveFeeds(feeds())) {
            // The system hands the adapter a copy of the periodic sync's empty extras
            AppHost.runSync(new Bundle());
            AppHost.idleUntil(() -> !signals.isEmpty(), 30000);
            assertEquals(Arrays.asList("updatecount", "resolve"), signals);
        }
    }

    @Test
    public void failureFinishingLastStillReportsTheOtherPapersNewArticles() throws Exception {
        MainActivity activity = start();
        try (FeedServer server = AppHost.serveFeeds(feeds()); ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = proxy.accept();
                        Thread relay = new Thread(() -> relay(client, server.getPort()));
                        relay.setDaemon(true);
                        relay.start();
                    }
                } catch (IOException e) {
                    // the proxy is closed
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            // Ion takes the system's proxy (ProxySelector) before its own
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            // The tribune's request times out after the other papers' new articles came in
            assertEquals(Arrays.asList("updatecount", "resolve"), sync());
        }
    }

    /** The proxy's part in one exchange: the tribune's request gets no answer, any other goes to the feed server. */
    static void relay(Socket client, int port) {
        try (Socket c = client) {
            c.setSoTimeout(20000);
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int b; head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0; ) {
                head.append((char) b);
            }
            if (head.indexOf("www.tribuneonlineng.com") >= 0) {
                in.read(); // until Ion gives up and closes
                return;
            }
            try (Socket origin = new Socket(InetAddress.getLoopbackAddress(), port)) {
                origin.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                byte[] buffer = new byte[8192];
                for (int n; (n = origin.getInputStream().read(buffer)) >= 0; ) {
                    c.getOutputStream().write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // a broken or timed-out connection only ends this exchange
        }
    }

    /** Starts the app with a fresh store and records the signals the sync sends to the open app. */
    MainActivity start() throws Exception {
        AppHost.resetStore();
        MainActivity activity = AppHost.start();
        for (final String name : new String[]{"updatecount", "resolve", "failed", "failedall"}) {
            activity.getContentResolver().registerContentObserver(Uri.parse("content://com.sollevo.dailiesng.sync." + name), true,
                    new ContentObserver(null) {
                        @Override
                        public void onChange(boolean selfChange) {
                            signals.add(name);
                        }
                    });
        }
        return activity;
    }

    List<String> sync() throws Exception {
        signals.clear();
        AppHost.runRequestedSync();
        AppHost.idleUntil(() -> !signals.isEmpty(), 30000);
        return new ArrayList<>(signals);
    }

    /** Two papers' feeds, three items without pubDate (they get the parse time); one has an image. */
    static File feeds() throws Exception {
        File dir = Files.createTempDirectory("feeds").toFile();
        write(dir, "dailypost.ng/feed/index.xml", feed(item("http://dailypost.ng/a/", "Budget passed", "")
                + item("http://dailypost.ng/b/", "Squad named", "<media:content url=\"http://dailypost.ng/img/1.png\"/>")));
        write(dir, "thenationonlineng.net/feed/index.xml", feed(item("http://thenationonlineng.net/c/", "Rail line opens in \u1eccy\u1ecd", "")));
        new File(dir, "dailypost.ng/img").mkdirs();
        Files.copy(new File("src/test/resources/feeds/dailypost.ng/img/1.png").toPath(), new File(dir, "dailypost.ng/img/1.png").toPath());
        return dir;
    }

    static String feed(String items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<channel><title>paper</title><link>http://example.org</link>" + items + "</channel></rss>";
    }

    static String item(String link, String title, String extra) {
        return "<item><title>" + title + "</title><link>" + link + "</link><description>" + title + " today.</description>" + extra + "</item>";
    }

    static void write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
