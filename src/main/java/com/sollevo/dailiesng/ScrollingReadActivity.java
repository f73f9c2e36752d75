/*
 * Shows articles one per page in a SilentViewPager, where the page list is the static
 * MainActivity.articleLinks and each page is a ScrollingReadFragment handed its link in a
 * Bundle. The starting link and position come from saved state, or else from the launching Intent.
 * The opened link and every page selected later are marked read in FeedStore. Nearing the end of
 * the list asks the static ReadListener to load more pages unless MainActivity.loading is set.
 * Back collapses an open fab menu before it leaves, and the reading and app-open flags in
 * Preferences follow the lifecycle.
 */
package com.sollevo.dailiesng;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.database.NewsUtils;
import com.sollevo.dailiesng.database.Preferences;
import com.sollevo.dailiesng.fragment.ScrollingReadFragment;
import com.sollevo.dailiesng.widgets.BaseFragmentAdapter;
import com.sollevo.dailiesng.widgets.SilentViewPager;

@SuppressLint("StaticFieldLeak")
public class ScrollingReadActivity extends AppCompatActivity {
    public static int inlineLinkRequestCode = 10, webPageRequestCode = 20, coverPhotoRequestCode = 30;
    /**
     * Assigned in onCreate, so it holds the most recently created instance.
     */
    public static ScrollingReadActivity instance;
    /**
     * Static, so a listener set through setPageListener serves every later instance; while it is
     * null, no more pages are requested.
     */
    static ReadListener pageListener;
    SilentViewPager pager;
    Preferences prefs;
    FragmentManager fragmentManager;
    public FeedPagerAdapter adapter;
    int feedPosition;
    /**
     * Set by the adapter to the page shown; back uses it
     * to collapse the fab menu and does nothing when it is null.
     */
    ScrollingReadFragment currentFragment;
    AdView adView;
    /**
     * Stays null when neither saved state nor the Intent supplies a link, and back then reports
     * RESULT_CANCELED instead of RESULT_OK.
     */
    String feedLink;

    public static void setPageListener(ReadListener listener) {
        pageListener = listener;
    }

    /**
     * Sets RESULT_OK whatever the link, unlike onBackPressed, then finishes.
     */
    public void finishWithResult() {
        // pass on the result
        setResult(RESULT_OK);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // fabExpanded is each page's own flag. Back leaves the screen only while the shown page's
        // fab menu is closed; otherwise the press just collapses that menu.
        if (currentFragment == null || !currentFragment.fabExpanded) {

            prefs.setReading(false);

            if (feedLink == null) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK);
            }

            finish();
            super.onBackPressed();
        } else {
            if (currentFragment != null) {
                currentFragment.collapseFabMenu();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        prefs = new Preferences(this);
        prefs.setReading(true);
        prefs.setAppOpen(true);

        fragmentManager = getSupportFragmentManager();
        adapter = new FeedPagerAdapter(fragmentManager);

        // setting night mode configurations
        setContentView(prefs.isNightMode() ? R.layout.activity_scrolling_read_dark : R.layout.activity_scrolling_read);

        // The status bar colour is passed as the string form of a colour resource, chosen by the
        // night-mode setting.
        if (!prefs.isNightMode())
            NewsUtils.setStatusBarColor(getWindow(), getResources().getString(R.color.colorPrimary));
        else
            NewsUtils.setStatusBarColor(getWindow(), getResources().getString(R.color.dark));

        if (prefs.isNightMode()) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Night mode also sets this window's screenBrightness to 0.05, on the 0 to 1 scale of
            // WindowManager.LayoutParams.
            lp.screenBrightness = 0.05f;
            getWindow().setAttributes(lp);
        }

        // Saved state is read first so a recreated activity returns to its link and position; the
        // Intent is used only when that yields no link.
        if (savedInstanceState != null && feedLink == null) {
            feedLink = savedInstanceState.getString("feed_link");
            feedPosition = savedInstanceState.getInt("feed_position", 0);
        }

        if (feedLink == null) {
            feedLink = getIntent().getStringExtra("feed_link");
            feedPosition = getIntent().getIntExtra("feed_position", 0);
        }

        // With no link from either source the activity leaves at once through onBackPressed,
        // reporting RESULT_CANCELED, though the rest of onCreate still runs.
        if (feedLink == null) {
            onBackPressed();
        }

        adView = findViewById(R.id.adView);
        pager = findViewById(R.id.viewpager);
        pager.setOnPageChangeListener(new SilentViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Any exception here, such as a position outside articleLinks, is only printed.
                try {
                    FeedStore.getInstance(ScrollingReadActivity.this).markRead(MainActivity.articleLinks.get(position));

                    // Asks for more within the last four items: with 20 links, selecting position
                    // 16 or later calls loadMorePages, unless MainActivity.loading is true or no
                    // listener is set.
                    if (position >= MainActivity.articleLinks.size() - 4) {
                        if (!MainActivity.loading) {
                            if (pageListener != null) {
                                pageListener.loadMorePages();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pager.setAdapter(adapter);
        pager.setCurrentItem(feedPosition);

        try {
            // The opened link is marked read here as well as through page selection.
            FeedStore.getInstance(this).markRead(feedLink);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // init mobile ads
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        // The layout may have no adView, so ads load only when it is present.
        if (adView != null) {
            NewsUtils.loadAdView(adView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (prefs.isNightMode()) {
            getMenuInflater().inflate(R.menu.menu_scrolling_read_dark, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_scrolling_read, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        prefs.setReading(false);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pause clears both flags and resume sets them again, so Preferences reflects whether this
        // screen is in the foreground.
        prefs.setReading(false);
        prefs.setAppOpen(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        prefs.setReading(true);
        prefs.setAppOpen(true);
        super.onResume();
    }

    public interface ReadListener {
        void loadMorePages();
    }

    public class FeedPagerAdapter extends BaseFragmentAdapter {
        FeedPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The count reads the shared static list each time, so pages follow whatever
            // articleLinks holds.
            return MainActivity.articleLinks.size();
        }

        @Override
        public Fragment createFragment(int position) {
            ScrollingReadFragment frag = new ScrollingReadFragment();
            Bundle args = new Bundle();
            // A page is identified only by its link, stored under the key feed.
            args.putString("feed", MainActivity.articleLinks.get(position));
            frag.setArguments(args);
            // Only a fragment built for the pager's current position becomes currentFragment and
            // gets its position as pageOffset; fragments built for neighbouring pages leave it
            // unchanged.
            if (position == pager.getCurrentItem()) {
                currentFragment = frag;
                frag.pageOffset = position;

                try {
                    // The fragment was constructed just above, so any exception from collapsing
                    // its menu is printed and ignored.
                    currentFragment.collapseFabMenu();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return frag;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            currentFragment = (ScrollingReadFragment) object;
        }
    }
}
