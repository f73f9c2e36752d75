/*
 * Checks the toolbar search on the main screen with four stored articles. The query "zebra" must
 * match "Zebra" in a title as well as "zebra" in a description, and collapsing the search must
 * bring the full list back. Rows are compared as sets of title text, gathered by titles and waited
 * for by shows, so row order does not matter.
 */
package com.sollevo.dailiesng;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.sollevo.dailiesng.database.Article;
import com.sollevo.dailiesng.database.FeedStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough to show every row
public class SearchTest {
    /**
     * Builds a Daily Post article n minutes old, with a link unique to n and content that wraps
     * the description in a paragraph.
     */
    static Article article(int n, String title, String description) {
        return new Article("http://dailypost.ng/" + n, title, description, "<p>" + description + "</p>",
                System.currentTimeMillis() - n * 60000L, "Ade", R.id.nav_daily_post, null, "News");
    }

    /** The titles of the rows the list shows. */
    static TreeSet<String> titles(RecyclerView list) {
        // A sorted set, so the comparison ignores row order and duplicate titles.
        TreeSet<String> titles = new TreeSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            // Children without a title view are skipped.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Idles until the list shows exactly the expected titles. */
    static boolean shows(final RecyclerView list, final String... expected) throws Exception {
        // Polls for up to 10000 ms and returns whether the row titles ever equalled the expected
        // set.
        return AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The expected set is built on each poll, so rows still loading just fail that
                // round.
                return titles(list).equals(new TreeSet<>(Arrays.asList(expected)));
            }
        }, 10000);
    }

    @Test
    public void typingAQueryListsTheArticlesHoldingIt() throws Exception {
        MainActivity activity = AppHost.start();
        FeedStore.getInstance(activity).insertAll(new ArrayList<>(Arrays.asList(
                article(1, "Zebra crossing opens", "Road news"),
                article(2, "Market day", "A zebra was seen"),
                article(3, "Farmers meet", "Rain expected"),
                article(4, "The zebra census", "Count done"))));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        // Passing false submits nothing, so the list is expected to filter on the text change
        // alone.
        view.setQuery("zebra", false);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // "Farmers meet" matches neither in its title nor in its description, so it must be left
        // out.
        assertTrue(shows(list, "Zebra crossing opens", "Market day", "The zebra census"));

        // Collapsing the search must bring back all four rows, including the one that does not
        // match.
        search.collapseActionView();
        assertTrue(shows(list, "Zebra crossing opens", "Market day", "Farmers meet", "The zebra census"));
    }
}
