package com.sollevo.dailiesng;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollevo.dailiesng.database.Article;
import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.database.IgnoreCaseList;
import com.sollevo.dailiesng.database.Preferences;
import com.sollevo.dailiesng.provider.DailiesContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import feedserver.FeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's list: sections, paging, new articles on a sync, list view and the dead view's retry. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private FeedStore store;

    @Before
    public void setUp() throws Exception {
        // Runs before getInstance, so that call opens a new store rather than one an earlier test
        // filled.
        AppHost.resetStore();
        store = FeedStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Stores an article of the paper, published secondsAgo before now. */
    private void add(String name, long secondsAgo, int paper, String category) {
        // An article is titled "T " plus its name, so titles can be matched to names; a larger
        // secondsAgo means an older article.
        store.insertAll(Arrays.asList(new Article("http://news.test/" + name, "T " + name, "About " + name, "",
                System.currentTimeMillis() - secondsAgo * 1000, "", paper, "", category)));
    }

    /** Lets the list's background loads finish and the main thread run what they posted. */
    private static void settle() throws Exception {
        // Waits up to 10 seconds for the loading flag to clear, then keeps the looper running for
        // 500 ms and advances its clock by 200 ms, so work posted after the load also runs.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !MainActivity.loading;
            }
        }, 10000);
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Runs the main looper until the toast with the text shows. */
    private static boolean toasted(final String text) throws Exception {
        // Returns false if the toast has not appeared within 10 seconds.
        return AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
    }

    private static String links(MainActivity activity) {
        StringBuilder names = new StringBuilder();
        for (Article article : activity.feedList) {
            names.append(article.link.substring("http://news.test/".length())).append(' ');
        }
        return names.toString().trim();
    }

    private static void select(MainActivity activity, int id) throws Exception {
        activity.navigationView.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private static String lastRowTitle(RecyclerView list) {
        // Relies on the last visible row having a title view.
        return ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void sectionsListTheirArticlesAndTheLastIsRestored() throws Exception {
        // Sports is the only interest, so the interests section should match v1 and p2.
        IgnoreCaseList interests = new IgnoreCaseList();
        interests.add("Sports");
        new Preferences(RuntimeEnvironment.getApplication()).setInterests(interests);
        add("v1", 1, R.id.nav_vanguard, "Sports");
        add("p1", 2, R.id.nav_punch, "Politics");
        add("p2", 3, R.id.nav_punch, "Sports");
        // c1 is three days old, and the first list is expected to leave it out.
        add("c1", 3 * 86400, R.id.nav_cnn, "World");
        // Archiving p2 makes it the only article in bookmarks.
        store.archive("http://news.test/p2");

        MainActivity activity = AppHost.start();
        settle();
        // The list is newest first: v1 at 1 s, p1 at 2 s, p2 at 3 s.
        assertEquals("v1 p1 p2", links(activity));
        assertEquals(View.GONE, activity.adView.getVisibility()); // the banner is for latest news and bookmarks
        select(activity, R.id.bookmarks);
        assertEquals("p2", links(activity));
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
        assertTrue(activity.navigationView.getMenu().findItem(R.id.interests).isVisible());
        select(activity, R.id.interests);
        assertEquals("v1 p2", links(activity));
        select(activity, R.id.nav_cnn);
        assertEquals("c1", links(activity));
        select(activity, R.id.nav_punch);
        assertEquals("p1 p2", links(activity));
        assertEquals("The Punch", activity.getSupportActionBar().getSubtitle());
        // The Punch holds two articles, and its menu item's action view shows that count.
        assertEquals("2", ((TextView) activity.navigationView.getMenu().findItem(R.id.nav_punch).getActionView()).getText());

        // A second start must open on the last section chosen, The Punch, not on the latest news.
        MainActivity next = AppHost.start();
        settle();
        assertEquals("The Punch", next.getSupportActionBar().getSubtitle());
        assertEquals("p1 p2", links(next));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndShowsEveryArticle() throws Exception {
        // Seventy articles spread over two papers; a0 is the newest and a69 the oldest.
        for (int i = 0; i < 70; i++) {
            add("a" + i, i + 1, i % 2 == 0 ? R.id.nav_punch : R.id.nav_guardian, "");
        }
        MainActivity activity = AppHost.start();
        settle();
        // The first load brings in the newest 60.
        assertEquals(60, activity.feedList.size());
        final List<String> inserted = new ArrayList<>();
        activity.articleAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart + "+" + itemCount);
            }
        });

        // Scrolling by far more than the list height reaches its end, which loads the next page.
        activity.recyclerView.scrollBy(0, 1000000);
        settle();
        assertEquals(70, activity.feedList.size());
        // Exactly one insertion event is expected, so the whole page arrives in a single adapter
        // notification.
        assertEquals(Arrays.asList("67+11"), inserted); // 10 articles and the ad row between them
        activity.recyclerView.scrollBy(0, 1000000);
        settle();
        assertEquals("T a69", lastRowTitle(activity.recyclerView)); // the ad rows hide no article
    }

    @Test
    public void pullToRefreshSyncsAndTheResolveSignalPutsNewArticlesOnTop() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten stored articles from 2 to 11 seconds old; the new ones added below are newer
            // than all of them.
            add("old" + i, i + 2, R.id.nav_punch, "");
        }
        MainActivity activity = AppHost.start();
        settle();

        // A pull calls the refresh listener that the screen registered on its SwipeRefreshLayout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private in SwipeRefreshLayout, so it must be made accessible before it can
        // be read.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefresh)).onRefresh();
        settle();
        // A refresh while online shows the synchronizing toast.
        assertEquals(activity.getString(R.string.synchronizing_), ShadowToast.getTextOfLatestToast());

        activity.layoutManager.scrollToPositionWithOffset(6, 0); // the rows around the first ad row
        settle();
        add("new1", 1, R.id.nav_punch, "");
        // new2, published now, must come before new1 from one second ago.
        add("new2", 0, R.id.nav_sun, "");
        // The same signal the sync sends once its articles are resolved.
        activity.getContentResolver().notifyChange(DailiesContentProvider.resolveUri(), null, false);
        toasted("2 new article(s).");
        settle();
        assertEquals("2 new article(s).", ShadowToast.getTextOfLatestToast());
        // The two new articles come first and the older ones keep their order after them.
        assertTrue(links(activity).startsWith("new2 new1 old0 old1"));
        Set<CharSequence> shown = new HashSet<>();
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            TextView title = (TextView) activity.recyclerView.getChildAt(i).findViewById(R.id.title);
            assertTrue(title == null || shown.add(title.getText())); // no row keeps the article that moved on
        }
        activity.recyclerView.scrollToPosition(0);
        settle();
        // After scrolling to the top, the first row shows the newest article.
        assertEquals("T new2", ((TextView) activity.recyclerView.getChildAt(0).findViewById(R.id.title)).getText());
    }

    @Test
    public void pullToRefreshOfflineReloadsTheStoredArticlesEachTime() throws Exception {
        add("a1", 2, R.id.nav_punch, "");
        MainActivity activity = AppHost.start();
        settle();
        // Without an active network, a refresh must still reload from the store.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefresh)).onRefresh();
        settle();
        add("a2", 1, R.id.nav_punch, "");
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefresh)).onRefresh();
        settle();
        // The second refresh also reloaded, so a2, the newer article, is listed before a1.
        assertEquals("a2 a1", links(activity)); // no sync started, so none is in progress
    }

    @Test
    public void aScreenCreatedAgainAloneTakesTheSyncsNewArticles() throws Exception {
        add("old", 2, R.id.nav_punch, "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // A first screen is created and destroyed before the real one is started.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy(); // left with back
        MainActivity activity = AppHost.start();
        settle();
        add("new1", 1, R.id.nav_punch, "");
        activity.getContentResolver().notifyChange(DailiesContentProvider.resolveUri(), null, false);
        // The count in the toast covers only the one article added after the start.
        toasted("1 new article(s).");
        settle();
        assertEquals("new1 old", links(activity));
        // articleLinks is static, and it must hold the live screen's list in the same order.
        assertEquals(Arrays.asList("http://news.test/new1", "http://news.test/old"), MainActivity.articleLinks);
    }

    @Test
    public void afterTheFirstSyncAnEmptyBookmarksSectionShowsItsMessage() throws Exception {
        MainActivity activity;
        // Serves the feeds given by SyncTest.feeds for the first sync; the server closes before
        // the bookmarks check.
        try (FeedServer server = AppHost.serveFeeds(SyncTest.feeds())) {
            activity = AppHost.start();
            AppHost.runRequestedSync();
            assertTrue(toasted("3 new article(s)."));
        }
        select(activity, R.id.bookmarks);
        // Thirty seconds of looper time let any timer that could switch to the dead view run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After a sync, an empty bookmarks section shows its empty message rather than the dead
        // view.
        assertEquals(View.GONE, activity.deadView.getVisibility());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertEquals(activity.getString(R.string.no_article_booked),
                ((TextView) activity.findViewById(R.id.complete_empty_text)).getText().toString());
    }

    @Test
    public void compactViewSwitchesTheRowsAndIsKept() throws Exception {
        for (int i = 0; i < 10; i++) {
            add("a" + i, i + 1, R.id.nav_punch, "");
        }
        MainActivity activity = AppHost.start();
        settle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(R.id.compact_view, 0);
        settle();
        // The first row must use view type 7 once the compact view is on.
        assertEquals(7, activity.recyclerView.getChildViewHolder(activity.recyclerView.getChildAt(0)).getItemViewType());
        // Ten articles and ten items, with no extra rows in this view.
        assertEquals(10, activity.articleAdapter.getItemCount()); // no ad rows in compact view

        // A new start keeps the compact choice: the rows use type 7 again and the menu item is
        // checked.
        MainActivity next = AppHost.start();
        settle();
        assertEquals(7, next.recyclerView.getChildViewHolder(next.recyclerView.getChildAt(0)).getItemViewType());
        assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.compact_view).isChecked());
        shadowOf(next).getOptionsMenu().performIdentifierAction(R.id.default_view, 0);
        settle();
        assertEquals(0, next.recyclerView.getChildViewHolder(next.recyclerView.getChildAt(0)).getItemViewType());
        // Back in the default view the adapter counts 11 items for the 10 articles, so one extra
        // row comes back.
        assertEquals(11, next.articleAdapter.getItemCount());
    }

    @Test
    public void switchingSectionWhileTheListFlingsDoesNotCrash() throws Exception {
        for (int i = 0; i < 60; i++) {
            add("a" + i, i + 1, R.id.nav_punch, "");
        }
        add("c1", 1, R.id.nav_cnn, "");
        MainActivity activity = AppHost.start();
        settle();
        // Scrolls into the middle of the 60 Punch articles so a fling has room to run.
        activity.recyclerView.scrollToPosition(30);
        settle();

        activity.recyclerView.fling(0, 8000);
        ShadowSystemClock.advanceBy(Duration.ofMillis(17)); // a frame of the fling is due when the item is tapped
        select(activity, R.id.nav_cnn);
        // The section switch completes while a fling frame is due, and the list holds only the CNN
        // article.
        assertEquals("c1", links(activity));
    }

    @Test
    public void deadViewRetryLoadsTodaysPapers() throws Exception {
        MainActivity activity = AppHost.start();
        select(activity, R.id.bookmarks);
        // With no articles stored, 30 seconds of looper time pass with nothing loaded, and the
        // dead view appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // nothing came
        assertEquals(View.VISIBLE, activity.deadView.getVisibility());

        // The article is stored only after the dead view is shown, so only the retry can bring it
        // in.
        add("a1", 1, R.id.nav_punch, "");
        ((ViewGroup) activity.deadView).getChildAt(1).performClick();
        settle();
        assertEquals("a1", links(activity));
        assertEquals(View.GONE, activity.deadView.getVisibility());
        // The retry also switches the screen to today's stories, as the subtitle shows.
        assertEquals(activity.getString(R.string.todays_stories), activity.getSupportActionBar().getSubtitle());
    }
}
