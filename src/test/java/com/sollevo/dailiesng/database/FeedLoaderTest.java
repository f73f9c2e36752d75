/*
 * Robolectric tests that feed FeedLoader.parseFeed an RSS string from memory and check what ends
 * up in FeedStore. Items are stored once per link, whether the link uses http or https. The tests
 * check images taken from media:content or from an img tag in content:encoded, categories joined
 * with '|', and both RFC 822 and ISO 8601 pubDates read as epoch milliseconds. They also check
 * that non-feeds and feeds without items are rejected, and how unseen articles are listed. The
 * store is reset before each test.
 */
package com.sollevo.dailiesng.database;

import android.content.Context;

import com.sollevo.dailiesng.AppHost;
import com.sollevo.dailiesng.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedLoaderTest {
    /**
     * Three items; the third repeats the first link with https and a later date, so only two may
     * be stored.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
            + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>daily post</title><link>http://dailypost.ng</link>\n"
            + "<item><title>Budget passed</title><link>http://dailypost.ng/budget/</link>"
            + "<category>Politics</category><category>Economy</category>"
            + "<pubDate>Tue, 03 Jun 2025 10:15:00 +0000</pubDate><description>The Senate passed it.</description>"
            + "<media:content url=\"http://dailypost.ng/img/1.png\" medium=\"image\"/></item>\n"
            + "<item><title>Squad named</title><link>https://dailypost.ng/squad/</link><category>Sports</category>"
            + "<pubDate>2025-06-03T09:00:00Z</pubDate><description>23 players.</description>"
            + "<content:encoded><![CDATA[<p><img class=\"w\" src=\"http://dailypost.ng/img/2.png\"/></p>]]></content:encoded></item>\n"
            + "<item><title>Budget passed again</title><link>https://dailypost.ng/budget/</link>"
            + "<pubDate>Tue, 03 Jun 2025 11:00:00 +0000</pubDate><description>Same story.</description></item>\n"
            + "</channel></rss>";

    @Before
    public void forgetStore() throws Exception {
        AppHost.resetStore();
    }

    @Test
    public void parseFeedStoresEachItemOnceUnderItsPaper() {
        Context context = RuntimeEnvironment.getApplication();
        FeedStore store = FeedStore.getInstance(context);

        assertTrue(FeedLoader.parseFeed(context, stream(FEED), R.id.nav_daily_post));
        assertEquals(2, store.countByPaper(R.id.nav_daily_post)); // the https twin of the first link is not stored

        Article budget = store.getByLink("http://dailypost.ng/budget/");
        assertEquals(NewsUtils.getSourceCode(R.id.nav_daily_post), budget.paper);
        assertEquals("http://dailypost.ng/img/1.png", budget.image);
        assertEquals("Politics|Economy", budget.category);
        // Tue 03 Jun 2025 10:15 +0000 is 1748908800 seconds at midnight plus 36900, times 1000.
        // The twin dated 11:00 did not replace it.
        assertEquals(1748945700000L, budget.time);
        Article squad = store.getByLink("https://dailypost.ng/squad/");
        assertEquals("http://dailypost.ng/img/2.png", squad.image);
        assertEquals("Sports", squad.category);
        // The ISO date 2025-06-03T09:00:00Z gives 1748908800 plus 32400 seconds, in milliseconds.
        assertEquals(1748941200000L, squad.time);

        // Swapping the scheme of both links in either direction still matches the stored articles,
        // so the count stays at 2.
        FeedLoader.parseFeed(context, stream(FEED.replace("http://dailypost.ng/budget/", "https://dailypost.ng/budget/")
                .replace("https://dailypost.ng/squad/", "http://dailypost.ng/squad/")), R.id.nav_daily_post);
        assertEquals(2, store.countByPaper(R.id.nav_daily_post));
        // Articles go only under the paper that was passed in.
        assertEquals(0, store.countByPaper(R.id.nav_nation));
    }

    @Test
    public void parseFeedRejectsWhatIsNoFeed() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(FeedLoader.parseFeed(context, stream("404 Not Found"), R.id.nav_daily_post));
        // '.' does not match a newline and each item sits on its own line, so every item is
        // removed and a channel with no items remains, which must be rejected.
        assertFalse(FeedLoader.parseFeed(context, stream(FEED.replaceAll("<item>.*</item>", "")), R.id.nav_daily_post));
        assertEquals(0, FeedStore.getInstance(context).countByPaper(R.id.nav_daily_post));
    }

    @Test
    public void withNoInterestsTheNewArticlesOfTheInterestsAreTodaysUnseen() {
        Context context = RuntimeEnvironment.getApplication();
        // With every pubDate removed, both stored articles still count as today's unseen ones
        // until markAllSeen.
        FeedLoader.parseFeed(context, stream(FEED.replaceAll("<pubDate>[^<]*</pubDate>", "")), R.id.nav_daily_post);
        assertEquals(2, FeedLoader.getUnseenArticlesByCategories(context).size());
        FeedStore.getInstance(context).markAllSeen();
        assertEquals(0, FeedLoader.getUnseenArticlesByCategories(context).size());
    }

    static ByteArrayInputStream stream(String xml) {
        // Encodes the XML as UTF-8 to match the declaration in the feed.
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
