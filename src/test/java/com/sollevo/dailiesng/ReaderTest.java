/*
 * Drives the article reader the way a user reaches it, inside Robolectric. setUp empties the
 * store, inserts three articles, sets a font size and starts the main screen. tapRow waits for the
 * list to fill, clicks a row and builds the reader from the intent the main screen started. Each
 * test finds a pager page by its title with page, acts on it, lets animations run out with settle,
 * and checks the store, preferences, toasts or window state. Results reach the main screen only
 * when a test passes them in through receiveResult, and its reaction is checked after that.
 */
package com.sollevo.dailiesng;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sollevo.dailiesng.database.Article;
import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.database.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader, opened as a user does: tapping a row of stored articles on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * A new main screen is started in each setUp, and the result-checking tests pass reader
     * results back into it.
     */
    MainActivity main;
    /**
     * The intent the main screen started for the reader, kept so receiveResult can match the
     * reader's reply to that request.
     */
    Intent readerIntent;

    @Before
    public void setUp() throws Exception {
        // Emptying the store first keeps articles from earlier tests out of both the list and the
        // pager.
        AppHost.resetStore();
        List<Article> articles = new ArrayList<>();
        // Timestamps step back one second per article, so article 0 is the newest; for example, i
        // = 2 gives now - 2000.
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // Each content holds an inline image and a script, which the first test expects to be
            // left out of the loaded HTML. Only article 0 has a real author; the others have a
            // single space, and the first test expects Title 1's author divider to be hidden.
            articles.add(new Article("http://example.test/a" + i, "Title " + i, "Excerpt " + i,
                    "<p><img src=\"http://example.test/inline.jpg\"/>Lead</p><script>track()</script>"
                            + "<p>Body " + i + " <a href=\"http://example.test/more\">more</a></p>",
                    now - i * 1000, i == 0 ? "Ann Author" : " ", R.id.nav_leadership, "", "news"));
        }
        // The articles are inserted before AppHost.start, so they are already stored when the main
        // screen starts.
        FeedStore.getInstance(RuntimeEnvironment.getApplication()).insertAll(articles);
        // The first test later finds this value as font-size:22px in the page's HTML.
        new Preferences(RuntimeEnvironment.getApplication()).setFontSize(22);
        main = AppHost.start();
    }

    /** Taps a row of the main list and starts the activity it asked for, as the system would. */
    ScrollingReadActivity tapRow(int row) throws Exception {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler);
        // Waits up to 10000 ms until at least two rows exist and the second has a title view, so
        // rows 0 and 1 can be tapped.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.title) != null;
            }
        }, 10000));
        // Drains every start queued so far, so the next start read after the click is the one the
        // row asked for.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // earlier starts (permissions, intro)
        }
        list.getChildAt(row).performClick();
        AppHost.idle(); // an interstitial, if shown, closes at once
        readerIntent = shadowOf(main).getNextStartedActivity();
        // Fails unless the row's click started the reader activity.
        assertEquals(ScrollingReadActivity.class.getName(), readerIntent.getComponent().getClassName());
        // Robolectric records startActivity without launching anything, so the reader is built
        // here from the captured intent.
        ScrollingReadActivity reader = Robolectric.buildActivity(ScrollingReadActivity.class, readerIntent).setup().get();
        AppHost.idle();
        return reader;
    }

    /**
     * Searches only the pages currently attached as pager children, matching the title text
     * exactly. If no page matches, it throws an AssertionError naming the title.
     */
    static View page(ScrollingReadActivity reader, String title) {
        ViewPager pager = (ViewPager) reader.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(((TextView) page.findViewById(R.id.title)).getText().toString())) {
                return page;
            }
        }
        throw new AssertionError("no page " + title);
    }

    /**
     * Runs main-looper work that falls due within the next second of simulated time.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // animations end
    }

    /**
     * Checks the page's paper name, author and filtered HTML. Then checks that tapping the paper
     * name finishes the reader with a result that switches the main screen to that article's
     * section.
     */
    @Test
    public void openingRowShowsArticleAndPaperNameLeadsToItsSection() throws Exception {
        ScrollingReadActivity reader = tapRow(0);
        View page = page(reader, "Title 0");

        assertEquals("Leadership", ((TextView) page.findViewById(R.id.paper)).getText().toString());
        assertEquals("Ann Author", ((TextView) page.findViewById(R.id.author)).getText().toString());
        // Title 1's author is a single space, so its divider is expected to be hidden.
        assertEquals(View.GONE, page(reader, "Title 1").findViewById(R.id.author_divider).getVisibility());
        // Reads the HTML most recently passed to loadDataWithBaseURL on the page's WebView.
        String html = shadowOf((WebView) page.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Body 0") && html.contains("font-size:22px"));
        assertFalse(html, html.contains("inline.jpg") || html.contains("track()"));

        page.findViewById(R.id.paper).performClick();
        assertTrue(reader.isFinishing());
        // The reader's result code and intent are handed to the main screen by hand. Only after
        // this can the section change be observed.
        shadowOf(main).receiveResult(readerIntent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        AppHost.idle();
        assertEquals(R.id.nav_leadership, MainActivity.currentSection);
    }

    /**
     * Opens the page's fab menu, toggles the bookmark twice, and checks the stored state and the
     * toast text after each tap.
     */
    @Test
    public void fabBookmarkArchivesThenUnarchives() throws Exception {
        ScrollingReadActivity reader = tapRow(1);
        View page = page(reader, "Title 1");
        FeedStore store = FeedStore.getInstance(reader);

        page.findViewById(R.id.fab).performClick();
        // Lets the menu's opening animation run out before the bookmark button is checked as
        // visible.
        settle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.bookmark_fab).getVisibility());
        // Each tap of this button flips the archived state; the second tap below undoes the first.
        page.findViewById(R.id.boomkark_fab_fab).performClick();
        assertTrue(store.isArchived("http://example.test/a1"));
        assertEquals("Title 1 added to bookmarks", ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.fab).performClick();
        page.findViewById(R.id.boomkark_fab_fab).performClick();
        assertFalse(store.isArchived("http://example.test/a1"));
        assertEquals("Title 1 removed from bookmarks", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks that paging to an article marks it read. Also checks that the first back press only
     * closes an open fab menu, while the second one finishes the reader.
     */
    @Test
    public void selectingNextPageMarksItReadAndBackClosesItsFabMenuFirst() throws Exception {
        ScrollingReadActivity reader = tapRow(0);
        FeedStore store = FeedStore.getInstance(reader);
        // Article 1 must start unread, so the later assertion shows that the page change is what
        // marked it.
        assertFalse(store.isRead("http://example.test/a1"));

        ((ViewPager) reader.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        assertTrue(store.isRead("http://example.test/a1"));

        View page = page(reader, "Title 1");
        page.findViewById(R.id.fab).performClick();
        settle();
        // The first back press must close the open fab menu and leave the reader running.
        reader.onBackPressed();
        settle();
        assertFalse(reader.isFinishing());
        assertEquals(View.GONE, page.findViewById(R.id.share_fab).getVisibility());
        // With the menu closed, back now finishes the reader.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    /**
     * Switches night mode from a page's toolbar menu and checks that a dark reader replaces the
     * shown one. Then checks that the main screen, once given the result, shows the enabled toast
     * and sets its night flag.
     */
    @Test
    public void nightModeItemOnShownPageSwitchesSettingAndMainFollows() throws Exception {
        ScrollingReadActivity reader = tapRow(1);
        Toolbar toolbar = (Toolbar) page(reader, "Title 1").findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.night_mode, 0);
        AppHost.idle();
        assertTrue(new Preferences(reader).isNightMode());
        // The static instance is read as the reader created after the mode switch, not the one
        // built by tapRow.
        ScrollingReadActivity dark = ScrollingReadActivity.instance;
        assertTrue(dark != reader); // the reader came back dark
        // Night mode is expected to dim the window to a brightness of 0.05.
        assertEquals(0.05f, dark.getWindow().getAttributes().screenBrightness, 0.001f);

        toolbar = (Toolbar) page(dark, "Title 1").findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which includes its navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the toolbar's navigation
            }
        }
        assertTrue(dark.isFinishing());
        // Only the result code is passed, with a null intent, and the main screen must still react
        // to the night-mode change.
        shadowOf(main).receiveResult(readerIntent, shadowOf(dark).getResultCode(), null);
        AppHost.idle();
        assertEquals(main.getString(R.string.night_mode_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivity.nightMode);
    }
}
