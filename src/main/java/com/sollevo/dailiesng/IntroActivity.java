/*
 * Runs a five-page introduction in a SilentViewPager whose pages are views already present in the
 * inflated layout, with five indicator views that mark the selected page. Every way out goes
 * through finishClickListener: the getStarted handler, the back key and the skip menu item. That
 * listener records in Preferences that the intro has been seen, sets RESULT_OK and finishes. The
 * Preferences object is created in onCreate and then used by the listener and every lifecycle
 * callback, so none of them may run before onCreate.
 */
package com.sollevo.dailiesng;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sollevo.dailiesng.database.Preferences;
import com.sollevo.dailiesng.widgets.BasePagerAdapter;
import com.sollevo.dailiesng.widgets.SilentViewPager;

public class IntroActivity extends AppCompatActivity {
    /**
     * Single exit path shared by getStarted, onBackPressed and the skip item; it never reads its
     * View argument, which is why those callers may pass null.
     */
    View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            prefs.setAppIntroduced(true);
            setResult(RESULT_OK);
            finish();
        }
    };
    Preferences prefs;

    /**
     * Takes a View so it can serve as a click handler, and forwards to the shared exit listener.
     */
    public void getStarted(View v) {
        finishClickListener.onClick(v);
    }

    @Override
    public void onBackPressed() {
        // The listener has already called finish, so super then runs the default back handling on
        // an activity that is finishing.
        finishClickListener.onClick(null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        prefs = new Preferences(this);
        prefs.setAppOpen(true);

        final SilentViewPager pager = (SilentViewPager) findViewById(R.id.viewpager);
        // Indicator order must match page order, because position n lights indicatorIds[n]; a
        // sixth page would need a sixth id here and a larger count in the adapter.
        final int indicatorIds[] = new int[]{R.id.ind1, R.id.ind2, R.id.ind3, R.id.ind4, R.id.ind5};
        pager.setOnPageChangeListener(new SilentViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Resets every indicator to the hollow drawable, then fills only the selected one;
                // selecting position 2 leaves ind3 solid and the other four hollow.
                for (int i : indicatorIds) {
                    findViewById(i).setBackgroundResource(R.drawable.round_robin);
                }
                findViewById(indicatorIds[position]).setBackgroundResource(R.drawable.round_robin_solid);
            }

            @Override
            public void onPageScrolled(int position, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        pager.setAdapter(new BasePagerAdapter() {
            @Override
            public int getCount() {
                return 5;
            }

            @Override
            public Object instantiateItem(ViewGroup collection, int position) {
                // Hands back views that already exist in the layout rather than inflating new
                // ones, so positions 0 to 4 always map to page1 to page5; any other position falls
                // back to the base adapter.
                switch (position) {
                    case 0:
                        return findViewById(R.id.page1);
                    case 1:
                        return findViewById(R.id.page2);
                    case 2:
                        return findViewById(R.id.page3);
                    case 3:
                        return findViewById(R.id.page4);
                    case 4:
                        return findViewById(R.id.page5);
                    default:
                        return super.instantiateItem(collection, position);
                }
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Matches because instantiateItem returns the page view itself as the key object.
                return view == object;
            }
        });
        pager.setOffscreenPageLimit(4);
        pager.setCurrentItem(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_intro, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.skip) {
            finishClickListener.onClick(null);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The app-open flag is cleared on pause and set again on resume.
        prefs.setAppOpen(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        prefs.setAppOpen(true);
    }
}
