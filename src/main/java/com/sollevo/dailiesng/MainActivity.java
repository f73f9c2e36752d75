/*
 * Runs the home screen's article list: it loads pages of articles from the local store for the
 * selected section or search query, shows them in a RecyclerView with loading, empty and dead
 * states, and drives the drawer of list sections and paper groups. Background sync is set up on an
 * account and can also be requested by hand. Content observers on the provider's URIs react to
 * sync results by inserting new articles, ending the loading state or updating drawer badges. The
 * static flags loading, currentSection, restoreScroll and scrollTarget are shared by the
 * observers, the AsyncTasks and the reader screen, and many UI updates are posted to one
 * main-thread handler so they run after the state changes made before them. onCreate must run
 * before the other entry points, since it builds the preferences, adapter, views and sync account
 * the rest of the code uses.
 */
package com.sollevo.dailiesng;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.b.a.d;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sollevo.dailiesng.adapter.ArticleAdapter;
import com.sollevo.dailiesng.database.Article;
import com.sollevo.dailiesng.database.FeedLoader;
import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.database.IgnoreCaseList;
import com.sollevo.dailiesng.database.NewsUtils;
import com.sollevo.dailiesng.database.Preferences;
import com.sollevo.dailiesng.provider.DailiesContentProvider;
import com.sollevo.dailiesng.widgets.FreeRecyclerView;
import com.sollevo.dailiesng.widgets.LinearLayoutManagerWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements ReadListener so the reader screen can ask for further pages through loadMorePages;
 * onCreate registers this instance with ScrollingReadActivity.setPageListener.
 */
@SuppressLint("StaticFieldLeak")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ScrollingReadActivity.ReadListener {

    /**
     * The three status views alternate with the list; emptyStateUpdater hides all three first and
     * then makes at most one of deadView and emptyView visible.
     */
    View deadView;
    View loadingView;
    View emptyView;
    /**
     * Set when setupSyncAccount asks for GET_ACCOUNTS; onRequestPermissionsResult acts only while
     * it is true.
     */
    boolean permissionRequested;
    boolean isTablet;
    /**
     * Only the newest load task is kept: startArticleLoad cancels the previous one first, and a
     * cancelled AsyncTask gets no onPostExecute, so only the newest one advances page.
     */
    ArticleLoadTask articleLoadTask;
    /**
     * Replaced the same way by feedObserver, which cancels the running instance before starting a
     * new one.
     */
    NewArticlesTask newArticlesTask;
    LinearLayoutManagerWrapper layoutManager;
    com.b.a.b shimmer;
    ContentResolver contentResolver;
    Account account;
    FreeRecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public Snackbar snackbar;
    ArticleAdapter articleAdapter;
    Toolbar toolbar;
    Preferences preferences;
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    SearchView searchView;
    android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    AdView adView;
    /**
     * Handed to ArticleAdapter at construction and walked by BookmarkRefreshTask when the
     * bookmarks list is filtered.
     */
    List<Article> feedList = new ArrayList<>();
    /**
     * One-based page index handed to every loader. Full reloads set it to 1 before starting a
     * load, and ArticleLoadTask.onPostExecute raises it 100 ms after a load finishes, so after the
     * first page arrives the next scroll-triggered load asks for page 2.
     */
    int page = 1;
    String subtitle = "";
    /**
     * Either one of the four list sections (today_papers, latest_news, bookmarks, interests) or a
     * paper menu id from NewsUtils.navIds; onCreate checks the stored value against these and
     * falls back to today_papers.
     */
    public static int currentSection = R.id.today_papers;
    /**
     * While searching is true and searchQuery is non-empty, ArticleLoadTask loads search results
     * instead of the current section.
     */
    boolean searching = false;
    /**
     * Set only by a pull-to-refresh that starts a sync; while it is true, another pull shows a
     * toast instead. The observers, the section switch, fallback timers and NewArticlesTask clear
     * it.
     */
    boolean syncing = false;
    String searchQuery = "";
    /**
     * Created with the activity on the main thread, so each runnable posted to it runs on the UI
     * thread, and runOnUiThread calls made from those runnables execute at once.
     */
    Handler handler = new Handler();
    // The article a "show_feed" intent opened, kept at the top of today's next first page.
    Article linkedArticle;

    /**
     * Cached FeedStore.countUnread(); emptyStateUpdater uses it to choose between the empty, dead
     * and loading states, and updateMenuCounts uses it to show or hide the interest edit item.
     */
    private static int unreadCount;
    /**
     * True from the moment a load or sync starts until a task finishes or a fallback timer fires;
     * while set it blocks scroll paging and pull-to-refresh and keeps the list in a loading state.
     */
    public static boolean loading;
    public static boolean feedOpened;
    /**
     * Set by onActivityResult so the next emptyStateUpdater run scrolls back to scrollTarget or
     * the first visible row; the updater clears it after one use.
     */
    public static boolean restoreScroll;
    /**
     * Read and cleared in onActivityResult, where themeChanged recreates the activity and
     * feedsChanged reloads the first page.
     */
    public static boolean themeChanged;
    public static boolean feedsChanged;
    public static boolean nightMode;
    public static boolean compactView;
    /**
     * Rebuilt by BookmarkRefreshTask from the loaded articles whose links are still archived.
     */
    public static List<String> articleLinks = new ArrayList<>();

    /**
     * Fires when the provider notifies resolveUri; it replaces any running NewArticlesTask with a
     * new one, so the articles that arrived are fetched once and inserted at the top.
     */
    ContentObserver feedObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            if (newArticlesTask != null) {
                newArticlesTask.cancel(true);
            }
            newArticlesTask = new NewArticlesTask();
            newArticlesTask.execute();

            swipeRefresh.setRefreshing(false);
        }
    };
    /**
     * Fires on failedUri and ends the loading and syncing states. In latest_news it stops there;
     * today_papers and bookmarks go on to refresh the list and badges; any other section first
     * shows the retry snackbar and then refreshes.
     */
    ContentObserver sectionObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {

            loading = false;
            syncing = false;

            swipeRefresh.setRefreshing(false);

            if (currentSection != R.id.today_papers) {
                if (currentSection == R.id.latest_news) {
                    return;
                }
                if (currentSection != R.id.bookmarks) {
                    snackbar.show();
                }
            }

            refreshList();

            updateMenuCounts();
        }
    };
    /**
     * Fires on failedAllUri and ends loading and syncing in every section, refreshing the list and
     * badges without the snackbar.
     */
    ContentObserver refreshObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {

            loading = false;
            syncing = false;

            swipeRefresh.setRefreshing(false);

            refreshList();

            updateMenuCounts();
        }
    };
    /**
     * Fires on updateCountUri and only redraws the drawer badges, leaving the list untouched.
     */
    ContentObserver countObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            updateMenuCounts();
        }
    };
    /**
     * Static so the static openArticleWithAd can use it; it is assigned only by
     * loadInterstitialAd, which onCreate calls, so it is null until an instance has been created.
     */
    private static InterstitialAd interstitialAd;
    public static int lastNewCount;
    /**
     * -1 means no target. startArticleActivity stores the list position to come back to, and
     * emptyStateUpdater uses it only while restoreScroll is set.
     */
    public static int scrollTarget = -1;

    /**
     * Picks exactly one of the list, empty, dead or shimmer states from the adapter count, the
     * unread count and the loading flag. It is always posted to the handler through
     * refreshList(), so it runs after any state changes made in the same call.
     */
    private final Runnable emptyStateUpdater = new Runnable() {
        @Override
        public void run() {

            try {
                deadView.setVisibility(View.GONE);
                loadingView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.GONE);

                int scroll_position;

                // With restoreScroll set, the target from startArticleActivity wins over the first
                // visible row; without it both give way to the first fully visible row, so an
                // ordinary refresh keeps the list where it is.
                if (scrollTarget > -1) {
                    scroll_position = scrollTarget;
                } else {
                    scroll_position = layoutManager.findFirstVisibleItemPosition();
                }

                if (!restoreScroll) {
                    scroll_position = layoutManager.findFirstCompletelyVisibleItemPosition();
                }

                restoreScroll = false;

                shimmer.b();

                // Traced cases: 0 rows, 0 unread and loading calls shimmer.a(); 0 rows with, say,
                // 7 unread and not loading shows emptyView; 0 rows, unread and loading calls
                // shimmer.a(); rows and not loading shows the list and scrolls; rows while loading
                // calls shimmer.a(). The outer else handles 0 rows, 0 unread and not loading.
                int count = articleAdapter.getItemCount();

                if (count != 0 || unreadCount != 0 || loading) {

                    if (count == 0 && unreadCount == 0) {
                        shimmer.a();
                    } else if (count == 0 && unreadCount > 0 && !loading) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else if (count == 0 && unreadCount > 0 && loading) {
                        shimmer.a();
                    } else if (count > 0 && !loading) {
                        recyclerView.setVisibility(View.VISIBLE);
                        // Negative positions are clamped, so RecyclerView.NO_POSITION (-1), which
                        // is returned when no row is fully visible, scrolls to the top.
                        layoutManager.scrollToPositionWithOffset((scroll_position <= 0) ? 0 : scroll_position, 0);
                    } else if (count > 0 && loading) {
                        shimmer.a();
                    } else {
                        deadView.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Nothing to show and nothing loading: online, shimmer.a() is called and a 26
                    // second check shows deadView if the adapter and the unread count are both
                    // still zero; offline, deadView shows at once.
                    if (NewsUtils.isNetworkAvailable(MainActivity.this)) {
                        shimmer.a();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (articleAdapter.getItemCount() == 0 && unreadCount == 0) {
                                    deadView.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 26000);

                    } else {
                        deadView.setVisibility(View.VISIBLE);
                    }
                }

                // The empty text follows the section: bookmarks and interests have their own
                // messages, and every other section uses the generic not-found text.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentSection == R.id.bookmarks) {
                            ((TextView) findViewById(R.id.complete_empty_text)).setText(getResources().getString(R.string.no_article_booked));
                        } else if (currentSection == R.id.interests) {
                            ((TextView) findViewById(R.id.complete_empty_text)).setText(getResources().getString(R.string.no_interested_article));
                        } else {
                            ((TextView) findViewById(R.id.complete_empty_text)).setText(getResources().getString(R.string.no_article_found));
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Called by the reader screen through ReadListener; it loads the next page with the current
     * page value and section, like a scroll to the bottom of the list.
     */
    @Override
    public void loadMorePages() {
        startArticleLoad();
    }

    /**
     * When the random draw asks for an ad and the interstitial has finished loading, the reader
     * opens from onAdClosed after the ad is dismissed; in every other case it opens at once. Needs
     * loadInterstitialAd to have run first, since interstitialAd is used without a null check.
     */
    public static void openArticleWithAd(final AppCompatActivity activity, final String link, final int position, final int target) {

        boolean randomAd = new Random().nextBoolean();
        boolean secondRandom = new Random().nextBoolean();

        // The interstitial is shown on roughly one in four openings
        if (randomAd && secondRandom) {
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    startArticleActivity(activity, link, position, target);
                }
            });

            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                return;
            }
        }

        startArticleActivity(activity, link, position, target);
    }

    /**
     * Opens the reader for one link with request code 100 and stores target in scrollTarget, so
     * that on return onActivityResult sets restoreScroll and the list scrolls back to that row.
     */
    public static void startArticleActivity(AppCompatActivity activity, String link, int position, int target) {
        Intent intent = new Intent(activity, ScrollingReadActivity.class);
        intent.putExtra("feed_link", link);
        intent.putExtra("feed_position", position);
        scrollTarget = target;
        activity.startActivityForResult(intent, 100);

    }

    @SuppressLint("MissingPermission")
    public Account setupSyncAccount(Context context) {

        Account feedAccount = new Account("DailiesNG", "dailies.ng");
        AccountManager accountManager = (AccountManager) context.getSystemService(ACCOUNT_SERVICE);

        if (!(NewsUtils.hasPermission(MainActivity.this, android.Manifest.permission.GET_ACCOUNTS))) {
            NewsUtils.requestStoragePermission(MainActivity.this, android.Manifest.permission.GET_ACCOUNTS, getString(R.string.app_name) + " needs permission to download news over your network.", 1000);
            permissionRequested = true;
        } else {
            if (accountManager != null) {
                Account[] accounts = accountManager.getAccountsByType("dailies.ng");

                if (accounts.length >= 1) {

                    feedAccount = accounts[0];

                    ContentResolver.setIsSyncable(accounts[0], "com.sollevo.dailiesng.datasync.provider", 1);
                    ContentResolver.setSyncAutomatically(accounts[0], "com.sollevo.dailiesng.datasync.provider", true);
                    // The periodic interval is in seconds: an update interval of 30 gives (30 - 5)
                    // * 60 = 1500 seconds.
                    ContentResolver.addPeriodicSync(accounts[0], "com.sollevo.dailiesng.datasync.provider", Bundle.EMPTY, (preferences.getUpdateInterval() - 5) * 60L);

                    contentResolver.registerContentObserver(DailiesContentProvider.resolveUri(), true, feedObserver);
                    contentResolver.registerContentObserver(DailiesContentProvider.failedUri(), true, sectionObserver);
                    contentResolver.registerContentObserver(DailiesContentProvider.failedAllUri(), true, refreshObserver);
                    contentResolver.registerContentObserver(DailiesContentProvider.updateCountUri(), true, countObserver);
                } else {

                    // If the account cannot be added, no sync is configured and no observer is
                    // registered, yet the new Account is still returned and stored by the caller.
                    if (accountManager.addAccountExplicitly(feedAccount, null, null)) {

                        ContentResolver.setIsSyncable(feedAccount, "com.sollevo.dailiesng.datasync.provider", 1);
                        ContentResolver.setSyncAutomatically(feedAccount, "com.sollevo.dailiesng.datasync.provider", true);
                        ContentResolver.addPeriodicSync(feedAccount, "com.sollevo.dailiesng.datasync.provider", Bundle.EMPTY, (preferences.getUpdateInterval() - 5) * 60L);

                        contentResolver.registerContentObserver(DailiesContentProvider.resolveUri(), true, feedObserver);
                        contentResolver.registerContentObserver(DailiesContentProvider.failedUri(), true, sectionObserver);
                        contentResolver.registerContentObserver(DailiesContentProvider.failedAllUri(), true, refreshObserver);
                        contentResolver.registerContentObserver(DailiesContentProvider.updateCountUri(), true, countObserver);
                    }
                }
            }
        }

        return feedAccount;
    }

    /**
     * Runs on the handler, so it acts after the caller returns. A count of zero or less shows an
     * empty badge, while 12 shows "12". The item's action view must be a TextView, because it is
     * cast without a check.
     */
    void updateMenuBadge(final int itemId, final int count) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final MenuItem item = navigationView.getMenu().findItem(itemId);
                    if (item != null) {
                        // In night mode the action view is swapped for a dark layout chosen by
                        // whether the item is checked. This already runs on the UI thread, so
                        // runOnUiThread executes the swap at once and getActionView below sees the
                        // new view.
                        if (nightMode) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (item.isChecked()) {
                                        item.setActionView(R.layout.navigation_view_dark_action_checked_view_class);
                                    } else {
                                        item.setActionView(R.layout.navigation_view_dark_action_view_class);
                                    }
                                }
                            });
                        }

                        final TextView actionView = (TextView) item.getActionView();
                        actionView.setGravity(Gravity.CENTER_VERTICAL);
                        actionView.setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                actionView.setText(count > 0 ? String.valueOf(count) : "");
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fallback used by shareApk: it shares a plain-text message made of four strings joined with
     * single spaces. The progress dialog is dismissed first; if no app can take the intent, a
     * toast says so instead.
     */
    void shareApp(ProgressDialog dialog) {
        String appUrl = getString(R.string.app_share_text1) + " " +
                getString(R.string.app_name) + " " +
                getString(R.string.app_share_text2) + " " +
                getString(R.string.store_url);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, appUrl);

        try {
            dialog.dismiss();
            startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.no_share_app), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 0);
            return true;

        } else if (id == R.id.nav_share) {
            shareApk();
            return true;

        } else if (id == R.id.nav_interest_edit) {
            drawerLayout.closeDrawers();
            startActivityForResult(new Intent(MainActivity.this, InterestsEditActivity.class), 85);
            return true;

        } else if (id == R.id.nigerian_newspapers) {

            onPaperMenuClicked(item);
            return false;

        } else if (id == R.id.international_newspapers) {

            onPaperMenuClicked(item);
            return false;

        } else {
            if (currentSection != id) {
                selectSection(id);
            }

            if (!isTablet) {
                drawerLayout.closeDrawer(Gravity.START);
            }
        }

        return true;
    }

    /**
     * Opens the international group and closes the main one; the open header's arrow points up and
     * the closed one's down.
     */
    public void showInternationalPapers(MenuItem item) {
        navigationView.getMenu().setGroupVisible(R.id.main_papers_nav, false);
        navigationView.getMenu().setGroupVisible(R.id.international_papers_nav, true);

        MenuItem nigerianMenu = navigationView.getMenu().findItem(R.id.nigerian_newspapers);
        MenuItem internationalMenu = navigationView.getMenu().findItem(R.id.international_newspapers);

        if (nigerianMenu != null) {
            nigerianMenu.setIcon(R.drawable.ic_keyboard_arrow_down);
        }

        if (internationalMenu != null) {
            internationalMenu.setIcon(R.drawable.ic_keyboard_arrow_up);
        }
    }

    /**
     * Mirror of showInternationalPapers for the main paper group.
     */
    public void showNigerianPapers(MenuItem item) {
        navigationView.getMenu().setGroupVisible(R.id.international_papers_nav, false);
        navigationView.getMenu().setGroupVisible(R.id.main_papers_nav, true);

        MenuItem internationalMenu = navigationView.getMenu().findItem(R.id.international_newspapers);
        MenuItem nigerianMenu = navigationView.getMenu().findItem(R.id.nigerian_newspapers);

        if (internationalMenu != null) {
            internationalMenu.setIcon(R.drawable.ic_keyboard_arrow_down);
        }

        if (nigerianMenu != null) {
            nigerianMenu.setIcon(R.drawable.ic_keyboard_arrow_up);
        }
    }

    /**
     * Linear scan of NewsUtils.internationalNavIds; onCreate uses it to open the group that holds
     * a restored paper section.
     */
    boolean isInternationalPaper(int id) {
        for (int i = 0; i < NewsUtils.internationalNavIds.length; i++) {
            if (id == NewsUtils.internationalNavIds[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the list for section id and starts loading its first page. The subtitle is worked out
     * first, paper ids taking their name from preferences. nav_share and action_settings skip the
     * reload and only update the subtitle and banner. latest_news and bookmarks show the banner
     * ad; every other section hides it.
     */
    void selectSection(int id) {
        subtitle = getString(R.string.app_name);

        syncing = false;

        if (id == R.id.interests) {
            subtitle = getString(R.string.my_interests);
        } else if (id == R.id.today_papers) {
            subtitle = getString(R.string.todays_stories);
        } else {
            if (id == R.id.latest_news || id == R.id.bookmarks || id == R.id.nav_interest_edit) {
                hidePaperGroups(null);
            } else {
                subtitle = preferences.getPaperName(id);
            }
        }

        swipeRefresh.setRefreshing(false);

        if (id != R.id.nav_share) {

            if (id != R.id.action_settings) {

                // refreshList posts emptyStateUpdater, so it runs after this method returns, when
                // the adapter is already cleared and loading is true; that run takes the
                // zero-rows, loading branch.
                loading = true;

                refreshList();
                page = 1;
                currentSection = id;
                articleAdapter.clearItems();
                preferences.setLastPaper(id);
                snackbar.dismiss();

                // Only the four list sections are marked checked here; a paper id is not checked
                // by this call.
                if (currentSection == R.id.latest_news || id == R.id.bookmarks || id == R.id.today_papers || id == R.id.interests) {
                    navigationView.setCheckedItem(id);
                }

                startArticleLoad();
            }
        }

        updateSubtitle();

        if (currentSection == R.id.latest_news || currentSection == R.id.bookmarks) {
            NewsUtils.loadAdView(adView);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes both paper groups and points both header arrows down; used for list sections and when
     * the header of an open group is tapped again.
     */
    public void hidePaperGroups(MenuItem selectedItem) {
        navigationView.getMenu().setGroupVisible(R.id.international_papers_nav, false);
        navigationView.getMenu().setGroupVisible(R.id.main_papers_nav, false);

        MenuItem nigerianMenu = navigationView.getMenu().findItem(R.id.nigerian_newspapers);
        MenuItem internationalMenu = navigationView.getMenu().findItem(R.id.international_newspapers);

        if (internationalMenu != null) {
            internationalMenu.setIcon(R.drawable.ic_keyboard_arrow_down);
        }

        if (nigerianMenu != null) {
            nigerianMenu.setIcon(R.drawable.ic_keyboard_arrow_down);
        }
    }

    /**
     * Switches to a positive paper id that differs from the current one and stores it; a zero,
     * negative or current id only rebinds the visible rows. Zero is what callers pass when the
     * result intent has no paper extra.
     */
    void selectPaper(int sectionId) {

        try {
            if (sectionId > 0) {
                if (sectionId != currentSection) {
                    preferences.setLastPaper(sectionId);
                    currentSection = sectionId;
                    selectSection(currentSection);
                } else {
                    articleAdapter.notifyDataSetChanged();
                }
            } else {
                articleAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The visibility of nav_punch and nav_reuters is the test for whether each group is open:
     * tapping an open header closes both groups, tapping a closed one opens it and closes the
     * other.
     */
    public void onPaperMenuClicked(MenuItem item) {
        if (item.getItemId() == R.id.nigerian_newspapers) {

            if (!(navigationView.getMenu().findItem(R.id.nav_punch).isVisible())) {
                showNigerianPapers(item);
            } else {
                hidePaperGroups(item);
            }

        } else if (item.getItemId() == R.id.international_newspapers) {

            if (!(navigationView.getMenu().findItem(R.id.nav_reuters).isVisible())) {
                showInternationalPapers(item);
            } else {
                hidePaperGroups(item);
            }

        }
    }

    /**
     * Starts a manual, expedited sync. The id extra is -1 for the four list sections and the paper
     * id otherwise. A fallback timer, 16 seconds for today and latest and 11 seconds for the rest,
     * ends the loading state if the adapter is still empty by then. Any pending sync on the
     * account is cancelled first so only this request, with this id, stands.
     */
    void requestSync() {

        int requestIndex = currentSection;

        if (requestIndex == R.id.today_papers ||
                requestIndex == R.id.latest_news || requestIndex == R.id.bookmarks || requestIndex == R.id.interests) {
            requestIndex = -1;
        }

        Bundle settings = new Bundle();
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settings.putInt("id", requestIndex);

        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }

        if (currentSection == R.id.today_papers || currentSection == R.id.latest_news) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (articleAdapter.getItemCount() == 0) {
                        loading = false;
                        syncing = false;
                        refreshList();
                    }
                }
            }, 16000);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (articleAdapter.getItemCount() == 0) {
                        loading = false;
                        syncing = false;
                        refreshList();
                    }
                }
            }, 11000);
        }

        ContentResolver.cancelSync(account, "com.sollevo.dailiesng.datasync.provider");
        ContentResolver.requestSync(account, "com.sollevo.dailiesng.datasync.provider", settings);
    }

    /**
     * Posted to the handler, so the store is queried on the UI thread after the caller returns.
     * Badges get their counts from FeedStore: today, latest, bookmarks and one count per paper in
     * NewsUtils.navIds; the method also refreshes unreadCount and the interest items.
     */
    public void updateMenuCounts() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    int todayCount = FeedStore.getInstance(MainActivity.this).countRecent();
                    int latestCount = FeedStore.getInstance(MainActivity.this).countRecentHalfHour();
                    int archiveCount = FeedStore.getInstance(MainActivity.this).countArchived();

                    updateMenuBadge(R.id.today_papers, todayCount);
                    updateMenuBadge(R.id.latest_news, latestCount);
                    updateMenuBadge(R.id.bookmarks, archiveCount);

                    for (int id : NewsUtils.navIds) {
                        int count = FeedStore.getInstance(MainActivity.this).countByPaper(id);
                        updateMenuBadge(id, count);
                    }

                    final MenuItem editMenu = navigationView.getMenu().findItem(R.id.nav_interest_edit);
                    final MenuItem interestMenu = navigationView.getMenu().findItem(R.id.interests);

                    // The edit item is hidden while the store's unread count is zero, and shown
                    // again when the count rises.
                    unreadCount = FeedStore.getInstance(MainActivity.this).countUnread();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editMenu.setVisible(unreadCount != 0);
                        }
                    });

                    // With at least one interest, the interests section is shown and the edit item
                    // offers editing; with none, the section is hidden and the same item offers
                    // adding interests.
                    IgnoreCaseList interests = preferences.getInterests();

                    if (interests.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                interestMenu.setVisible(true);
                                editMenu.setIcon(R.drawable.ic_edit_interests);
                                editMenu.setTitle(R.string.edit_interests);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                interestMenu.setVisible(false);
                                editMenu.setIcon(R.drawable.ic_add_interests);
                                editMenu.setTitle(R.string.add_interests);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Used for paper sections: queries the store by currentSection and page, then fetches each
     * full Article by the cursor's _id column in cursor order. A null cursor or one with no rows
     * gives an empty list.
     */
    List<Article> loadCursorArticles() {
        List<Article> articles = new ArrayList<>();

        Cursor c = FeedStore.getInstance(this).queryByPaper(currentSection, page);

        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    articles.add(FeedStore.getInstance(this).getById(c.getInt(c.getColumnIndex("_id"))));
                }
            }
            c.close();
        }

        return articles;
    }

    /**
     * Replaces any running load with a new ArticleLoadTask for the current section, page and
     * query.
     */
    void startArticleLoad() {
        try {
            if (articleLoadTask != null) {
                articleLoadTask.cancel(true);
            }

            articleLoadTask = new ArticleLoadTask();
            articleLoadTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one page on a background thread and applies it to the adapter through runOnUiThread;
     * page 1 replaces the rows and later pages append. onPostExecute then ends loading, refreshes
     * the states and schedules page to advance.
     */
    private final class ArticleLoadTask extends AsyncTask<Object, Void, Object> {

        int loadedCount = 0;
        int countAfter = 0;
        int countBefore = 0;
        List<Article> articles = new ArrayList<>();

        @Override
        protected Object doInBackground(Object[] params) {

            loading = true;

            try {
                // countBefore marks where an append starts: with 60 rows shown and 20 new
                // articles, the inserted range begins at position 60 and covers every row added
                // after it.
                countBefore = articleAdapter.getItemCount();

                final View empty = findViewById(R.id.complete_empty);

                if (currentSection == R.id.today_papers || currentSection == R.id.latest_news || currentSection == R.id.bookmarks) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                }

                if (empty.getVisibility() != View.GONE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            empty.setVisibility(View.GONE);
                        }
                    });
                }

                // Search takes precedence over the section only when the query is non-empty, so an
                // empty search box loads the section itself.
                if (searching && !TextUtils.isEmpty(searchQuery)) {
                    articles = FeedLoader.getArticlesBySearch(searchQuery, MainActivity.this, page);
                } else if (currentSection == R.id.today_papers) {
                    articles = FeedLoader.getTodayArticles(MainActivity.this, page);
                } else if (currentSection == R.id.latest_news) {
                    articles = FeedLoader.getArticlesByDate(MainActivity.this, page);
                } else if (currentSection == R.id.bookmarks) {
                    articles = FeedLoader.getArchivedArticles(MainActivity.this, page);
                } else if (currentSection == R.id.interests) {
                    articles = FeedLoader.getArticlesByCategories(MainActivity.this, page);
                } else {
                    articles = loadCursorArticles();
                }

                loadedCount = articles.size();

                if (loadedCount > 0) {
                    if (page == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Replaced on the main thread, like an append below.
                                articleAdapter.replaceItems(articles);
                                // linkedArticle goes back on top only for today's first page
                                // outside a search, and it is cleared after the first page-1 load
                                // that returns articles, whether or not it was inserted.
                                if (linkedArticle != null && currentSection == R.id.today_papers && !searching) {
                                    articleAdapter.insertItem(linkedArticle, 0);
                                }
                                linkedArticle = null;
                                articleAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Appended on the main thread, so the lists and the reader's pager
                                // never see the new items before they are told of them.
                                articleAdapter.appendItems(articles);
                                // The range notified on an append starts at the old count and
                                // holds the rows added, ads included.
                                articleAdapter.notifyItemRangeInserted(countBefore, articleAdapter.getItemCount() - countBefore);
                            }
                        });
                    }

                    // An open reader screen pages through the same rows, so its adapter is rebound
                    // as well.
                    if (preferences.isReading() && ScrollingReadActivity.instance != null && ScrollingReadActivity.instance.adapter != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ScrollingReadActivity.instance.adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    // An empty first page clears the list; an empty later page leaves the rows
                    // already loaded in place.
                    if (page == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                articleAdapter.clearItems();
                                articleAdapter.notifyItemRangeRemoved(0, countBefore);
                            }
                        });
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FeedStore.getInstance(MainActivity.this).markAllSeen();
                    }
                }).run();
            } catch (Exception e) {
                e.printStackTrace();
            }

            countAfter = articleAdapter.getItemCount();

            // The 68 dp bottom padding is kept only when this load returned articles; an empty
            // result removes it.
            if (loadedCount > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setPadding(0, 0, 0, NewsUtils.dpToPx(MainActivity.this, 68));
                    }
                });
            } else {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setPadding(0, 0, 0, 0);
                    }
                });

                if (currentSection == R.id.today_papers || currentSection == R.id.latest_news || currentSection == R.id.bookmarks) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            loading = false;

            try {
                refreshList();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page++;
                    }
                }, 100);


                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefresh.setRefreshing(false);
                            }
                        });

                        if (articleAdapter.getItemCount() == 0) {
                            loading = false;
                            refreshList();
                        }
                    }
                }, 16000);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The four list sections use fixed strings; paper sections use the subtitle selectSection took
     * from preferences.getPaperName.
     */
    void updateSubtitle() {
        if (currentSection == R.id.today_papers) {
            toolbar.setSubtitle(R.string.todays_stories);
        } else if (currentSection == R.id.latest_news) {
            toolbar.setSubtitle(R.string.latest_news);
        } else if (currentSection == R.id.bookmarks) {
            toolbar.setSubtitle(R.string.bookmark);
        } else if (currentSection == R.id.interests) {
            toolbar.setSubtitle(R.string.my_interests);
        } else {
            toolbar.setSubtitle(subtitle);
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        preferences.setAppOpen(true);
        super.onActivityReenter(resultCode, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        preferences.setAppOpen(true);
        // Set before any branch so the next emptyStateUpdater run scrolls back to scrollTarget.
        restoreScroll = true;

        if (articleAdapter != null) {
            articleAdapter.initImageOptions();
        }

        try {
            if (themeChanged) {

                // The paper extra is applied before recreate; selectPaper stores it with
                // setLastPaper, and the recreated activity reads that back in onCreate.
                if (data != null && data.getIntExtra("paper", 0) > 0) {
                    selectPaper(data.getIntExtra("paper", 0));
                }

                themeChanged = false;
                nightMode = preferences.isNightMode();
                Toast.makeText(this, (nightMode) ? getString(R.string.night_mode_enabled) : getString(R.string.night_mode_disabled), Toast.LENGTH_SHORT).show();

                recreate();

                return;

            } else if (feedsChanged) {
                feedsChanged = false;

                // Posted so the reload runs after this callback returns. The unread count is
                // read again because the feeds may have changed it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            unreadCount = FeedStore.getInstance(MainActivity.this).countUnread();

                            articleAdapter.clearItems();
                            page = 1;

                            refreshList();
                            startArticleLoad();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                return;
            } else if (currentSection == R.id.bookmarks) {
                new BookmarkRefreshTask().execute();
                return;
            } else {
                // A RESULT_OK with data switches to its paper extra; without data the rows are
                // only rebound.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        selectPaper(data.getIntExtra("paper", 0));
                    } else {
                        if (articleAdapter != null) {
                            articleAdapter.notifyDataSetChanged();
                        }
                    }
                }

                // Interest editing: with interests, another section switches to interests and the
                // interests section reloads from page 1; with none left, the interests section
                // falls back to today_papers.
                if (requestCode == 85) {
                    navigationView.setCheckedItem(currentSection);

                    IgnoreCaseList interests = preferences.getInterests();

                    if (resultCode == Activity.RESULT_OK) {
                        if (currentSection != R.id.interests) {
                            if (!interests.isEmpty()) {
                                preferences.setLastPaper(R.id.interests);
                                selectSection(R.id.interests);
                            } else {
                                if (currentSection == R.id.interests) {
                                    preferences.setLastPaper(R.id.today_papers);
                                    selectSection(R.id.today_papers);
                                }
                            }
                        } else {
                            if (!interests.isEmpty()) {
                                try {
                                    page = 1;
                                    startArticleLoad();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                preferences.setLastPaper(R.id.today_papers);
                                selectSection(R.id.today_papers);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateMenuCounts();
        refreshList();
    }

    @Override
    public void onBackPressed() {
        if (!isTablet) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.AppTheme_NoActionBar);

        // Allows file:// URIs to be handed to other apps, as done when sharing the APK
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Preferences exist before anything else here, since the theme choice, sync setup and
        // section restore below all read them.
        preferences = new Preferences(this);
        preferences.setAppOpen(true);

        super.onCreate(savedInstanceState);

        onPrepare();

        // The store is opened before countUnread and any loader call below.
        FeedStore.getInstance(this).open();

        if (!preferences.isAppIntroduced()) {
            showIntro();
        }

        isTablet = getResources().getBoolean(R.bool.isTablet);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        nightMode = preferences.isNightMode();
        compactView = preferences.isCompactView();

        // unreadCount is known before the first emptyStateUpdater run, so the first pass can tell
        // the empty state from the dead one.
        unreadCount = FeedStore.getInstance(this).countUnread();

        if (nightMode) {
            // Night mode also dims the window to 5 percent brightness.
            layoutParams.screenBrightness = 0.05f;
        }

        getWindow().setAttributes(layoutParams);

        setContentView((nightMode) ? R.layout.activity_main_dark : R.layout.activity_main);

        ScrollingReadActivity.setPageListener(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // contentResolver must be assigned before setupSyncAccount, which registers the observers
        // on it.
        contentResolver = getContentResolver();
        account = setupSyncAccount(MainActivity.this);

        if (preferences.isSyncOnStart()) {
            requestSync();
        }

        cancelNotifications();

        NewsUtils.checkForUpdate(MainActivity.this);

        ((TextView) findViewById(R.id.app_bar_scrim)).setHeight(NewsUtils.getStatusBarHeight(MainActivity.this));
        NewsUtils.resizeAppBar(this, R.id.app_bar);

        if (!nightMode) {
            NewsUtils.setStatusBarColor(getWindow(), getResources().getString(R.color.colorPrimary));
        } else {
            NewsUtils.setStatusBarColor(getWindow(), getResources().getString(R.color.dark));
        }

        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
            if (!(NewsUtils.hasPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                NewsUtils.requestStoragePermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.app_name) + " needs permission to create files on your device.", 100);
            }
        }

        recyclerView = (FreeRecyclerView) findViewById(R.id.recycler);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        adView = (AdView) findViewById(R.id.adView);
        deadView = findViewById(R.id.dead);
        loadingView = findViewById(R.id.loading);
        emptyView = findViewById(R.id.complete_empty);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManagerWrapper(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, inserts and range changes are applied without animation.
        recyclerView.setItemAnimator(null);

        final RequestManager imageLoader = Glide.with(this);

        articleAdapter = new ArticleAdapter(this, imageLoader, feedList);
        // Paging starts only once at least 60 rows are loaded, the user scrolls down and the list
        // cannot scroll further; with 45 rows nothing more is loaded and the bottom padding is
        // removed. loading is set before the task starts, so further scroll events cannot start a
        // second load.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (loading) {
                    return;
                }

                if (articleAdapter.getItemCount() < 60) {
                    MainActivity.this.recyclerView.setPadding(0, 0, 0, 0);
                } else {
                    if (dy > 0 && !MainActivity.this.recyclerView.canScrollVertically(View.FOCUS_DOWN)) {
                        loading = true;
                        findViewById(R.id.loading).setVisibility(View.VISIBLE);
                        startArticleLoad();
                    }
                }
            }
        });

        // Clears the text, the pending image request and the ad listener of article and ad holders
        // as they are recycled, so a reused row shows nothing of its previous article.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                try {
                    if (holder instanceof ArticleAdapter.ArticleViewHolder) {
                        ArticleAdapter.ArticleViewHolder vh = (ArticleAdapter.ArticleViewHolder) holder;
                        vh.titleView.setText(null);
                        vh.excerptView.setText(null);
                        vh.timeView.setText(null);
                        if (vh.imageView != null) {
                            imageLoader.clear(vh.imageView);
                        }
                        vh.recycle();
                    } else if (holder instanceof ArticleAdapter.AdViewHolder) {
                        ArticleAdapter.AdViewHolder vh = (ArticleAdapter.AdViewHolder) holder;
                        vh.adView.setAdListener(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // View type 0 keeps up to 15 spare holders; with no item view cache, rows leaving the
        // screen go straight to the pool and through the listener above.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 15);
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setAdapter(articleAdapter);

        // The chain receives the recycler, the adapter, 0, a colour resource picked by night mode
        // and a blank row layout picked by compact and night mode; onCreateOptionsMenu rebuilds it
        // when the view mode changes.
        shimmer = d.a(recyclerView)
                .a(articleAdapter)
                .b(0)
                .a(((nightMode) ? R.color.shimmer_dark : R.color.shimmer))
                .c((compactView) ? ((nightMode) ? R.layout.news_line_compact_blank_dark : R.layout.news_line_compact_blank) : (((nightMode) ? R.layout.news_line_blank_dark : R.layout.news_line_blank)))
                .a();

        // Shown when a sync fails or a pull-to-refresh finds no network; its retry action syncs
        // when online and shows the snackbar again when not.
        snackbar = Snackbar.make(recyclerView, R.string.no_internet, Snackbar.LENGTH_LONG)
                .setAction(R.string.retry_, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (NewsUtils.isNetworkAvailable(MainActivity.this)) {
                            loading = true;
                            swipeRefresh.setRefreshing(true);
                            requestSync();
                            Toast.makeText(MainActivity.this, R.string.synchronizing_, Toast.LENGTH_SHORT).show();
                        } else {
                            snackbar.show();
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });

        // Ignored while loading, and answered with a toast while a sync runs. Otherwise the reload
        // is posted. Online, every section but bookmarks clears the list, loads page 1 and
        // requests a sync, then returns; bookmarks only reloads from the store. Offline, the
        // snackbar shows and page 1 reloads from the store.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loading) {
                    return;
                }

                if (syncing) {
                    Toast.makeText(MainActivity.this, R.string.sync_in_progress, Toast.LENGTH_SHORT).show();
                    swipeRefresh.setRefreshing(false);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (NewsUtils.isNetworkAvailable(MainActivity.this)) {
                                page = 1;
                                loading = true;
                                syncing = true;

                                articleAdapter.clearItems();
                                refreshList();

                                swipeRefresh.setRefreshing(false);

                                if (currentSection != R.id.bookmarks) {
                                    startArticleLoad();
                                    requestSync();

                                    if (currentSection != R.id.bookmarks) {
                                        Toast.makeText(MainActivity.this, R.string.synchronizing_, Toast.LENGTH_SHORT).show();
                                    }
                                    return;
                                }
                            } else {
                                snackbar.show();
                                swipeRefresh.setRefreshing(false);
                                page = 1;
                                loading = true;
                                // Offline no sync starts, so none is in progress.
                                syncing = false;
                                articleAdapter.clearItems();
                                refreshList();
                            }

                            startArticleLoad();
                        }
                    });
                }
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (!isTablet) {
            // Phones get a drawer toggle in the toolbar; on tablets no toggle is made, and neither
            // back presses nor section picks close the drawer.
            drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                    this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // A stored id that is neither a list section nor in NewsUtils.navIds is replaced by
        // today_papers, and that choice is saved.
        currentSection = preferences.getLastPaper();

        if (currentSection != R.id.today_papers && currentSection != R.id.latest_news && currentSection != R.id.bookmarks && currentSection != R.id.interests) {
            boolean exists = false;
            for (int id : NewsUtils.navIds) {
                if (currentSection == id) {
                    exists = true;
                }
            }

            if (!exists) {
                currentSection = R.id.today_papers;
                preferences.setLastPaper(R.id.today_papers);
            }
        }

        // loading is set before the first section select so the first state shown is the loading
        // one rather than the dead one.
        loading = true;

        // onNewIntent runs before selectSection so a linked article is recorded in linkedArticle
        // before the first page load puts it back on top.
        onNewIntent(getIntent());
        selectSection(currentSection);
        refreshList();
        updateMenuCounts();

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(this);
        loadInterstitialAd();
        NewsUtils.logContentSelected(firebase, "app", "opened");

        // The paper group holding a restored paper section is opened; list sections leave both
        // groups closed.
        if (currentSection == R.id.today_papers || currentSection == R.id.bookmarks || currentSection == R.id.latest_news || currentSection == R.id.interests) {
            hidePaperGroups(null);
        } else {
            if (isInternationalPaper(currentSection)) {
                showInternationalPapers(null);
            } else {
                showNigerianPapers(null);
            }
        }

        NewsUtils.enableLayoutNoLimits(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);

        final MenuItem defaultItem = menu.findItem(R.id.default_view);
        final MenuItem compactItem = menu.findItem(R.id.compact_view);

        if (defaultItem != null && compactItem != null) {

            if (compactView) {
                compactItem.setChecked(true);
            } else {
                defaultItem.setChecked(true);
            }

            defaultItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (compactView) {
                        defaultItem.setChecked(true);

                        preferences.setCompactView(false);
                        compactView = false;

                        shimmer = d.a(recyclerView)
                                .a(articleAdapter)
                                .b(0)
                                .a(((nightMode) ? R.color.shimmer_dark : R.color.shimmer))
                                .c(((nightMode) ? R.layout.news_line_blank_dark : R.layout.news_line_blank))
                                .a();

                        shimmer.b();
                        recyclerView.getRecycledViewPool().clear();
                        recyclerView.requestLayout();
                        articleAdapter.notifyDataSetChanged();
                        refreshList();
                    }

                    return true;
                }
            });

            compactItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (!compactView) {
                        compactItem.setChecked(true);

                        preferences.setCompactView(true);
                        compactView = true;

                        shimmer = d.a(recyclerView)
                                .a(articleAdapter)
                                .b(0)
                                .a(((nightMode) ? R.color.shimmer_dark : R.color.shimmer))
                                .c((((nightMode) ? R.layout.news_line_compact_blank_dark : R.layout.news_line_compact_blank)))
                                .a();

                        shimmer.b();
                        recyclerView.getRecycledViewPool().clear();
                        recyclerView.requestLayout();
                        articleAdapter.notifyDataSetChanged();
                        refreshList();
                    }

                    return true;
                }
            });
        }

        final MenuItem searchMenu = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchManager != null) {
            try {

                if (searchMenu != null) {
                    searchView = (SearchView) searchMenu.getActionView();
                }

                if (searchView != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                }

                // Each text change restarts the search at page 1; returning false from submit
                // leaves it to the default handling.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        searching = true;
                        searchQuery = newText;
                        page = 1;
                        startArticleLoad();
                        return false;
                    }
                });

                if (searchMenu != null) {
                    searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // Closing the search clears the search flag and reselects the current
                            // section, which reloads its first page.
                            searching = false;
                            page = 1;
                            snackbar.dismiss();
                            selectSection(currentSection);
                            return true;
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        preferences.setAppOpen(false);
        contentResolver.unregisterContentObserver(feedObserver);
        contentResolver.unregisterContentObserver(sectionObserver);
        contentResolver.unregisterContentObserver(refreshObserver);
        contentResolver.unregisterContentObserver(countObserver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("show_feed")) {
                final String feedLink = intent.getStringExtra("link");

                if (!TextUtils.isEmpty(feedLink)) {
                    currentSection = R.id.today_papers;
                    Article article = FeedStore.getInstance(MainActivity.this).getByLink(feedLink);
                    linkedArticle = article;
                    articleAdapter.insertItem(article, 0);
                    articleAdapter.notifyDataSetChanged();
                    startArticleActivity(this, article.link, 0, 0);
                }

                cancelNotifications();

                feedOpened = false;
            }
        }
    }

    @Override
    protected void onPause() {
        preferences.setAppOpen(false);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionRequested) {
            if (requestCode == 1000) {
                if (NewsUtils.hasPermission(MainActivity.this, android.Manifest.permission.GET_ACCOUNTS)) {
                    account = setupSyncAccount(MainActivity.this);
                }
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        preferences.setAppOpen(true);
        super.onResume();
    }

    /**
     * Posts emptyStateUpdater rather than running it, so a caller can still change loading, page
     * or the adapter later in the same pass and the update sees the final state.
     */
    void refreshList() {
        handler.post(emptyStateUpdater);
    }

    @SuppressLint("ResourceType")
    void showIntro() {
        startActivityForResult(new Intent(this, IntroActivity.class), 55);
    }

    @SuppressLint("SetWorldReadable")
    void shareApk() {
        final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.just_a_moment));

        try {
            if (!isTablet) {
                drawerLayout.closeDrawer(Gravity.START);
            }

            ApplicationInfo applicationInfo = getApplicationInfo();
            String mainApk = applicationInfo.sourceDir;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.android.package-archive");

            File originalApk = new File(mainApk);
            File tempDir = new File(getExternalCacheDir() + "/ExtractedApk");

            if (!tempDir.isDirectory()) {
                if (!tempDir.mkdirs()) {
                    throw new Exception("");
                }
            }

            File tempApk = new File(tempDir.getPath() + '/' + getString(applicationInfo.labelRes).replace(" ", "").toLowerCase() + ".apk");

            if (!tempApk.exists()) {
                if (!tempApk.createNewFile()) {
                    throw new Exception("");
                }
            }

            InputStream in = new FileInputStream(originalApk);
            OutputStream out = new FileOutputStream(tempApk);

            // Copied in 1 KB chunks; an existing file of that name is overwritten from the start.
            byte[] buf = new byte[1024];

            int len;

            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();

            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempApk));

            try {
                dialog.dismiss();
                startActivity(shareIntent);
            } catch (Exception e) {
                e.printStackTrace();
                shareApp(dialog);
            }
        } catch (Exception e) {
            e.printStackTrace();
            shareApp(dialog);
        }
    }

    /**
     * Creates the shared interstitial and starts loading it; openArticleWithAd shows it only once
     * isLoaded is true.
     */
    public void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.home_interstatial_ad_unit_id));

        com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = new com.google.android.gms.ads.AdRequest.Builder();
        interstitialAd.loadAd(adRequestBuilder.build());
    }

    /**
     * Cancels every notification this app has posted; called on start and for each show_feed
     * intent.
     */
    void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            try {
                notificationManager.cancelAll();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing offline. Online it switches to today_papers at page 1, saves that choice, loads
     * from the store, requests a sync and refreshes the state views.
     */
    public void tryAllAgain(View view) {
        if (NewsUtils.isNetworkAvailable(MainActivity.this)) {
            try {
                page = 1;
                articleAdapter.notifyDataSetChanged();
                preferences.setLastPaper(R.id.today_papers);
                currentSection = R.id.today_papers;
                updateSubtitle();
                loading = true;
                startArticleLoad();
                requestSync();
                refreshList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called in onCreate right after super.onCreate, before the store is opened; it has no body
     * here.
     */
    void onPrepare() {
    }

    /**
     * Keeps only the loaded articles that are still archived and rebuilds articleLinks from
     * them.
     */
    private final class BookmarkRefreshTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected Object doInBackground(Object[] params) {

            // A row whose link is no longer archived is dropped: 10 rows with 2 unarchived leave
            // 8, and articleLinks then holds those 8 links.
            List<Article> updates = new ArrayList<>();
            articleLinks.clear();

            for (Article feed : feedList) {
                if (FeedStore.getInstance(MainActivity.this).isArchived(feed.link)) {
                    articleLinks.add(feed.link);
                    updates.add(feed);
                }
            }

            articleAdapter.replaceItems(updates);

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The adapter is rebound on the main thread after the filtered rows are in place.
            articleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches articles that arrived for the current section and inserts them at the top. Each
     * section has its own loader; bookmarks fetch nothing, and a paper section queries only when
     * its unseen count is above zero. onPreExecute resets the result, so a section with nothing to
     * fetch ends with newCount 0.
     */
    private final class NewArticlesTask extends AsyncTask<Object, Void, Object> {

        List<Article> newArticles;
        int countBefore;
        int newCount;

        @Override
        protected Object doInBackground(Object[] objects) {

            try {
                if (currentSection == R.id.today_papers) {
                    newArticles = FeedLoader.getRecentArticles(MainActivity.this);
                } else if (currentSection == R.id.latest_news) {
                    newArticles = FeedLoader.getLatestUnseenArticles(MainActivity.this);
                } else if (currentSection == R.id.bookmarks) {
                    ;
                } else if (currentSection == R.id.interests) {
                    newArticles = FeedLoader.getUnseenArticlesByCategories(MainActivity.this);
                } else {
                    int unseen = FeedStore.getInstance(MainActivity.this).countUnseenByPaper(currentSection);
                    if (unseen > 0) {
                        newArticles = FeedLoader.getUnseenArticlesByPaper(MainActivity.this, currentSection);
                    }
                }

                newCount = newArticles.size();

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FeedStore.getInstance(MainActivity.this).markAllSeen();
                    }
                }).run();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            newArticles = new ArrayList<>();
            newCount = 0;
            countBefore = articleAdapter.getItemCount();
        }

        @Override
        protected void onPostExecute(Object o) {
            loading = false;

            // Example: 3 new articles above 20 rows insert rows 0 to 2 and rebind rows 3 to 22.
            if (newCount > 0) {
                // Inserted here, on the main thread, then notified as positions 0 to newCount - 1.
                articleAdapter.insertItems(newArticles, 0);
                articleAdapter.notifyItemRangeInserted(0, newCount);
                // The ad rows keep their places, so the rows below the new ones are bound again.
                articleAdapter.notifyItemRangeChanged(newCount, articleAdapter.getItemCount() - newCount);

                if (preferences.isReading() && ScrollingReadActivity.instance != null && ScrollingReadActivity.instance.adapter != null) {
                    ScrollingReadActivity.instance.adapter.notifyDataSetChanged();
                }

                refreshList();

                updateMenuCounts();

                Toast.makeText(MainActivity.this, newCount + " new article(s).", Toast.LENGTH_SHORT).show();
            } else {
                // With nothing new, the list is refreshed only when the store has no unread
                // articles left, so emptyStateUpdater can move an empty list to its empty or dead
                // state.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (FeedStore.getInstance(MainActivity.this).countUnread() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                }
                            });
                        }
                    }
                });
            }

            // Cleared whether or not anything was new, so pull-to-refresh is allowed again.
            syncing = false;
            newCount = 0;
        }
    }
}
