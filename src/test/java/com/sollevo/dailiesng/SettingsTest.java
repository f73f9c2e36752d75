/*
 * Tests the settings screen against the Preferences it writes. Each switch toggles one boolean,
 * choice dialogs store converted intervals and show their labels, clearing read articles removes
 * only read rows that are not archived, and night mode chosen from the drawer recreates the main
 * screen dark. setUp resets the store and creates a Preferences over the application context
 * before each test. openSettings builds the screen directly, while the last test opens it from the
 * main screen's drawer and returns its result by hand.
 */
package com.sollevo.dailiesng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.sollevo.dailiesng.database.Article;
import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.database.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Context app;
    /**
     * Reads the same settings the activity writes, so assertions see the activity's changes.
     */
    Preferences prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.resetStore();
        app = RuntimeEnvironment.getApplication();
        prefs = new Preferences(app);
    }

    SettingsActivity openSettings() { // as the drawer's settings item opens it
        // setup drives the activity to resumed, so its views are ready for clicks.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    /**
     * A snapshot of the five switch preferences, in the same order as the ids in the first test.
     */
    boolean[] switchPrefs() {
        return new boolean[]{prefs.isShowNotifications(), prefs.isNightMode(), prefs.isImageOverWifi(),
                prefs.isSyncOnStart(), prefs.isShowReadItems()};
    }

    @Test
    public void eachSwitchFlipsItsOwnPreferenceAndShowsIt() {
        SettingsActivity settings = openSettings();
        int[] ids = {R.id.show_notification, R.id.night_mode, R.id.download_on_wifi, R.id.sync_on_start, R.id.show_read_items};
        // For each switch, only its own entry in the snapshot is expected to change; a change to
        // any other entry fails Arrays.equals.
        for (int i = 0; i < ids.length; i++) {
            boolean[] expected = switchPrefs();
            expected[i] = !expected[i];
            settings.findViewById(ids[i]).performClick();
            assertTrue(Arrays.equals(expected, switchPrefs()));
            // The switch's checked state must match the stored value.
            assertEquals(expected[i], ((Checkable) settings.findViewById(ids[i])).isChecked());
        }
    }

    /** Picks row `which` of the choice dialog that tapping the row holding `valueId` opens. */
    static void choose(SettingsActivity settings, int valueId, int which) {
        ((View) settings.findViewById(valueId).getParent()).performClick();
        // Uses the latest dialog, which is the one the row click just opened.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(which);
    }

    @Test
    public void autoCleanUpStoresMillisecondsAndSyncIntervalMinutes() {
        SettingsActivity settings = openSettings();
        choose(settings, R.id.auto_cleanup, 2);
        // Entry 2 is stored as seven days in milliseconds: 7 * 86400000 = 604800000.
        assertEquals(7 * 86400000L, prefs.getCleanInterval());
        assertEquals(app.getResources().getStringArray(R.array.clean_intervals)[2],
                ((TextView) settings.findViewById(R.id.auto_cleanup)).getText());
        ((View) settings.findViewById(R.id.auto_cleanup).getParent()).performClick();
        // Reopening the dialog must preselect the stored entry.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());

        choose(settings, R.id.sync_interval, 3);
        // Entry 3 is stored in minutes: 120, which is two hours.
        assertEquals(120, prefs.getUpdateInterval());
        assertEquals(app.getResources().getStringArray(R.array.sync_intervals)[3],
                ((TextView) settings.findViewById(R.id.sync_interval)).getText());
    }

    @Test
    public void clearingReadArticlesKeepsArchivedAndUnread() throws Exception {
        FeedStore store = FeedStore.getInstance(app);
        // Three unique links: "read" will be read only, "kept" read and archived, and "new" left
        // untouched.
        for (String name : new String[]{"read", "kept", "new"}) {
            store.insert(new Article("http://a.test/" + name, name, "d", "c", System.currentTimeMillis(), "me", R.id.nav_daily_post, "", "news"));
        }
        store.markRead("http://a.test/read");
        store.markRead("http://a.test/kept");
        store.archive("http://a.test/kept");
        SettingsActivity settings = openSettings();

        settings.findViewById(R.id.clear_storage).performClick();
        // Picks item 0 and confirms; the toast checked below names read articles as what was
        // cleared.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 5000 ms for a toast, which marks the end of the clear.
        assertTrue(AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertFalse(store.exists("http://a.test/read"));
        assertTrue(store.exists("http://a.test/kept"));
        assertTrue(store.exists("http://a.test/new"));
        assertEquals(app.getString(R.string.successfully_cleared) + " read articles.", ShadowToast.getTextOfLatestToast());
        settings.onBackPressed();
        // Leaving settings after a clear must flag the main screen to reload its feeds.
        assertTrue(MainActivity.feedsChanged);
    }

    @Test
    public void nightModeFromDrawerSettingsBringsMainBackDark() {
        MainActivity main = AppHost.start();
        while (shadowOf(main).getNextStartedActivity() != null) { } // the start's own requests
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // Settings is opened for a result, so its reply can be passed back to the main screen.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.night_mode).performClick();
        settings.onBackPressed();
        // The main screen reacts to the night-mode change only once this result is delivered.
        shadowOf(main).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        AppHost.idle();

        // The old main screen is destroyed, and a new one is expected among the resumed
        // activities.
        assertTrue(main.isDestroyed());
        assertEquals(app.getString(R.string.night_mode_enabled), ShadowToast.getTextOfLatestToast());
        MainActivity again = null;
        // Keeps the last resumed MainActivity found, which is taken to be the recreated one.
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (a instanceof MainActivity) {
                again = (MainActivity) a;
            }
        }
        // The dark color on the app bar shows that the new main screen applied night mode.
        assertEquals(app.getResources().getColor(R.color.dark),
                ((ColorDrawable) again.findViewById(R.id.app_bar).getBackground()).getColor());
    }
}
