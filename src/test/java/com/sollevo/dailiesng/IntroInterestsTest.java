/*
 * Covers the first-run intro and the interests editor. The intro is started from the intent the
 * main screen sent, paged both ways and left through Get started or Skip, and each way must record
 * the intro as seen. The interests test stores articles, lets the drawer offer to add interests,
 * checks two tags in the editor and expects the main list to show only the matching articles.
 */
package com.sollevo.dailiesng;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.sollevo.dailiesng.database.Article;
import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.database.Preferences;
import com.sollevo.dailiesng.provider.DailiesContentProvider;
import com.sollevo.dailiesng.widgets.TagItemsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class IntroInterestsTest {
    /**
     * The store keeps a single instance for the process, so each test drops it first and opens a
     * fresh one.
     */
    @Before
    public void forgetStore() throws Exception {
        AppHost.resetStore();
    }

    /** The next activity the app started, past the permission requests (which name no component). */
    static Intent started(Activity activity, Class<?> expected) {
        // Returns null once no started intent is left; only a non-null expected class is checked.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (expected != null) {
            assertEquals(expected.getName(), next.getComponent().getClassName());
        }
        return next;
    }

    @Test
    public void introShowsEveryPageBothWaysAndGetStartedRecordsIt() throws Exception {
        MainActivity main = AppHost.start();
        // Building the intro from the intent the main screen started tests the real hand-off
        // between the two.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, started(main, IntroActivity.class)).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpager);
        int[] ids = {R.id.page1, R.id.page2, R.id.page3, R.id.page4, R.id.page5};
        View[] pages = new View[5];
        for (int i = 0; i < 5; i++) {
            pages[i] = intro.findViewById(ids[i]);
        }
        // From page 1, the pager moves forward to page 5 and back to page 1 without smooth
        // scrolling.
        for (int i : new int[]{1, 2, 3, 4, 3, 2, 1, 0}) { // swiping forward to the end, then back
            pager.setCurrentItem(i, false);
            AppHost.idle();
            // A page must be attached to the pager, and its left edge must equal the pager's
            // scroll, which means it is the page in view.
            assertSame("page " + (i + 1), pager, pages[i].getParent());
            assertEquals(pager.getScrollX(), pages[i].getLeft());
        }
        pager.setCurrentItem(4, false);
        ((ViewGroup) pages[4]).getChildAt(1).performClick();

        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(new Preferences(intro).isAppIntroduced());
        // Once the intro is recorded, a new start queues no activity apart from the permission
        // requests, so started returns null.
        assertNull(started(AppHost.start(), null));
    }

    @Test
    public void skipRecordsTheIntroAsSeen() {
        // Built without an intent, because skipping does not depend on how the intro was started.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The toolbar serving as action bar is found through the appcompat id, and its menu
        // delivers the skip action.
        Toolbar bar = (Toolbar) intro.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(R.id.skip, 0);

        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(new Preferences(intro).isAppIntroduced());
    }

    /** Whether the opened drawer shows an item with the title. */
    static boolean drawerShows(MainActivity main, String title) {
        // Opens without animation; the 100 ms idle lets the navigation menu apply visibility
        // changes that are still pending.
        main.drawerLayout.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The navigation view's first child holds the menu rows.
        ViewGroup items = (ViewGroup) main.navigationView.getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView text = (TextView) items.getChildAt(i).findViewById(android.support.design.R.id.design_menu_item_text);
            // isShown leaves out rows that exist but are hidden.
            if (text != null && text.isShown() && title.equals(text.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    static Article article(int n, String title, String category) {
        // Article n is published n minutes before now, so a lower n is newer. Every article
        // belongs to the Daily Post paper and has no image.
        return new Article("http://dailypost.ng/" + n, title, title, "<p>" + title + "</p>",
                System.currentTimeMillis() - n * 60000L, "Ade", R.id.nav_daily_post, null, category);
    }

    @Test
    public void checkedTagsBecomeTheInterestsAndListMatchingArticles() throws Exception {
        final MainActivity main = AppHost.start();
        assertFalse(drawerShows(main, main.getString(R.string.add_interests))); // a first start: nothing stored
        FeedStore.getInstance(main).insertAll(new ArrayList<>(Arrays.asList(
                article(1, "Match report", "Sports|Football"),
                article(2, "Budget passed", "Politics"),
                article(3, "New clinic", "Health"),
                article(4, "Phone launch", "Tech (Gadgets)"))));
        // Sends the same change signal the sync sends, so the drawer refreshes from the new store
        // contents.
        main.getContentResolver().notifyChange(DailiesContentProvider.updateCountUri(), null, false); // as the sync signals
        assertTrue(drawerShows(main, main.getString(R.string.add_interests)));
        // Takes the intro start off the queue so the next lookup finds the editor's intent.
        started(main, IntroActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_interest_edit, 0);
        Intent request = started(main, InterestsEditActivity.class);
        final InterestsEditActivity editor = Robolectric.buildActivity(InterestsEditActivity.class, request).setup().get();
        final TagItemsView tags = (TagItemsView) editor.findViewById(R.id.tag_view);
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The four articles give five tags: Sports and Football split from
                // "Sports|Football", then Politics, Health and the fourth article's tag, which the
                // loop below finds as Tech.
                return tags.getChildCount() == 5;
            }
        }, 10000));
        for (int i = 0; i < tags.getChildCount(); i++) {
            ViewGroup tag = (ViewGroup) tags.getChildAt(i);
            String text = ((CheckedTextView) tag.getChildAt(0)).getText().toString();
            if (text.equals("Health") || text.equals("Tech")) {
                // A click on the tag view checks the CheckedTextView inside it.
                tag.performClick();
                assertTrue(((CheckedTextView) tag.getChildAt(0)).isChecked());
            }
        }
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
        // Saving finishes the editor only after its work completes, so the test polls for up to 10
        // seconds.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        }, 10000));
        // Comparing TreeSets ignores the order in which the interests were stored.
        assertEquals(new TreeSet<>(Arrays.asList("Health", "Tech")), new TreeSet<>(new Preferences(editor).getInterests()));

        // Returns the editor's result to the main screen as the framework would deliver it after
        // the editor closes.
        shadowOf(main).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(SearchTest.shows((RecyclerView) main.findViewById(R.id.recycler), "New clinic", "Phone launch"));
        // The section is held in a static field, so it can be read without the activity.
        assertEquals(R.id.interests, MainActivity.currentSection);
    }
}
