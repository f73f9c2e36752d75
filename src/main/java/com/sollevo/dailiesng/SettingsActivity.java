/*
 * Shows and edits the settings held in Preferences. Each handler takes a View and either flips a
 * boolean setting or opens a dialog that writes one value. It then calls refreshSettings, which
 * reads every value back from Preferences into the switches and text views, so handlers never set
 * the widgets directly. Choice lists come from resource arrays loaded in onCreate, where label i
 * and value i describe the same option. Clearing storage goes through an option list, a
 * confirmation and a progress dialog, with the deletion in an AsyncTask off the main thread. On
 * leaving, the themeChanged or cacheCleared flag is copied to a static flag on MainActivity.
 */
package com.sollevo.dailiesng;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cache.store.CacheStore;
import com.sollevo.dailiesng.database.NewsUtils;
import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.database.Preferences;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {
    Preferences prefs;
    /**
     * themeChanged is set whenever night mode is toggled and cacheCleared after any clear task
     * finishes; neither is reset, and onBackPressed turns them into MainActivity flags.
     */
    boolean themeChanged = false, cacheCleared = false;
    SwitchCompat showNotificationSwitch, nightModeSwitch, downloadOnWifiSwitch, syncOnStartSwitch,
            showReadItemsSwitch;
    TextView fontSizeView, autoCleanupView, clearStorageView, syncIntervalView, aboutUsView;
    /**
     * Label and value arrays are parallel, so each resource pair must have the same length and
     * order. The order of clearOptions matters too, because its index picks the action in the
     * clear task.
     */
    String[] cleanIntervalLabels, syncIntervalLabels, clearOptions;
    int[] cleanIntervalValues, syncIntervalValues;
    /**
     * Positions of the stored values in the value arrays, set by refreshSettings and used as the
     * preselected row of each choice dialog; they stay 0 until a stored value matches an entry.
     */
    int cleanIntervalIndex, syncIntervalIndex;

    public void handleAboutUs(View v) {
        startActivityForResult(new Intent(this, AboutActivity.class), 1000);
    }

    public void handleAutoCleanUp(View v) {
        AlertDialog dialog;

        try {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.auto_clean))
                    .setCancelable(true)
                    .setSingleChoiceItems(
                            new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, cleanIntervalLabels), cleanIntervalIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Passes the raw entry from clean_intervals_values, while
                                    // refreshSettings reads the stored interval back in
                                    // milliseconds and divides down to days; the row is marked
                                    // selected only when that round trip gives back the same
                                    // number.
                                    prefs.setCleanInterval(cleanIntervalValues[which]);
                                    dialog.dismiss();
                                    // Refreshing after the choice updates both the label and
                                    // cleanIntervalIndex, so the next dialog preselects the new
                                    // choice.
                                    refreshSettings();
                                }
                            })
                    .create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void handleClears(View v) {
        AlertDialog.Builder builder;
        AlertDialog dialog;

        try {
            // The -1 preselects no row, so every tap on a row is a choice that opens a
            // confirmation.
            builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(getString(R.string.clear_storage))
                    .setSingleChoiceItems(
                            clearOptions,
                            -1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface clearDialog, final int which) {
                                    // which is final and captured by the nested listeners and the
                                    // task, so the question, progress text, action and toast all
                                    // use the same option index.
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(SettingsActivity.this)
                                            .setMessage(getString(R.string.clear_question_prepend) + " " + clearOptions[which].toLowerCase() + "?")
                                            .setTitle(R.string.app_name)
                                            .setPositiveButton(R.string.yes_am_sure, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface confirmDialog, int id) {
                                                    // Not cancelable, so the progress dialog stays up
                                                    // for the whole background task and is dismissed
                                                    // only in onPostExecute.
                                                    final ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this);
                                                    progressDialog.setMessage(getString(R.string.clearing_progress_prepend) + " " + clearOptions[which].toLowerCase() + "...");
                                                    progressDialog.setCancelable(false);

                                                    AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {
                                                        @Override
                                                        protected Object doInBackground(Object[] params) {
                                                            // Runs on a background thread. Index 0 calls
                                                            // deleteRead, 1 deleteUnread, 2 unarchiveAll, 3
                                                            // deleteBeforeCutoff, 4 clears the cache, and 5
                                                            // calls deleteAll, clears the cache and clears
                                                            // interests; any other index does nothing but still
                                                            // gets the success toast.
                                                            switch (which) {
                                                                case 0:
                                                                    FeedStore.getInstance(SettingsActivity.this).deleteRead();
                                                                    break;
                                                                case 1:
                                                                    FeedStore.getInstance(SettingsActivity.this).deleteUnread();
                                                                    break;
                                                                case 2:
                                                                    FeedStore.getInstance(SettingsActivity.this).unarchiveAll();
                                                                    break;
                                                                case 3:
                                                                    FeedStore.getInstance(SettingsActivity.this).deleteBeforeCutoff();
                                                                    break;
                                                                case 4:
                                                                    CacheStore cache = CacheStore.getInstance(SettingsActivity.this.getApplication());
                                                                    cache.clear();
                                                                    break;
                                                                case 5:
                                                                    FeedStore.getInstance(SettingsActivity.this).deleteAll();
                                                                    CacheStore.getInstance(SettingsActivity.this.getApplication()).clear();
                                                                    prefs.clearInterests();
                                                                    break;
                                                            }

                                                            return null;
                                                        }

                                                        @Override
                                                        protected void onPostExecute(Object o) {
                                                            // Options 4 and 5 are the ones that cleared the
                                                            // cache, so only they restart it, on the main thread
                                                            // after the background work.
                                                            if (which == 4 || which == 5) {
                                                                CacheStore cache = CacheStore.getInstance(SettingsActivity.this.getApplication());
                                                                cache.restart();
                                                            }

                                                            // All three dialogs are closed here (progress,
                                                            // confirmation and option list), returning the user
                                                            // to the settings screen.
                                                            progressDialog.dismiss();
                                                            confirmDialog.dismiss();
                                                            clearDialog.dismiss();

                                                            Toast.makeText(
                                                                    getApplication(),
                                                                    getString(R.string.successfully_cleared) + " " + clearOptions[which].toLowerCase() + ".",
                                                                    Toast.LENGTH_SHORT).show();
                                                            // Set for every option, including unarchive, so
                                                            // going back reports changed feeds to MainActivity
                                                            // unless the theme also changed.
                                                            cacheCleared = true;
                                                        }

                                                        @Override
                                                        protected void onPreExecute() {
                                                            super.onPreExecute();
                                                            // Runs on the main thread before doInBackground
                                                            // starts.
                                                            progressDialog.show();
                                                        }
                                                    };
                                                    task.execute();
                                                }
                                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Declining closes both the confirmation and the
                                                    // option list without clearing anything.
                                                    dialog.dismiss();
                                                    clearDialog.dismiss();
                                                }
                                            });

                                    builder1.create().show();
                                }
                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void handleDownloadOnWifi(View form) {
        prefs.setImageOverWifi(!prefs.isImageOverWifi());
        refreshSettings();
    }

    public void handleFontSize(View form) {
        AlertDialog dialog;

        try {
            LinearLayout ll = new LinearLayout(this);
            ViewGroup.LayoutParams llLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // setPadding takes raw pixels, so this padding does not scale with screen density.
            ll.setPadding(16, 16, 16, 16);
            ll.setLayoutParams(llLP);

            final TextView fontSizeLabel = new TextView(this);
            fontSizeLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            fontSizeLabel.setTextSize(16);
            // Locale.ENGLISH keeps the digits the same whatever the device locale.
            fontSizeLabel.setText(String.format(Locale.ENGLISH, "%d", prefs.getFontSize()));

            SeekBar seekBar = new SeekBar(this);
            // Bar positions 0 to 10 map to font sizes 14 to 24 as size = progress + 14; a stored
            // size of 18 starts the bar at 4.
            seekBar.setMax(10);
            seekBar.setProgress(prefs.getFontSize() - 14);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            seekBar.setLayoutParams(params);
            ll.addView(seekBar);
            ll.addView(fontSizeLabel);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Each drag step is saved at once, so the dialog has no confirm button and
                    // closing it keeps the last size.
                    if (fromUser) {
                        int fontSize = progress + 14;
                        fontSizeLabel.setText(String.format(Locale.ENGLISH, "%d", fontSize));
                        prefs.setFontSize(fontSize);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            dialog = new AlertDialog.Builder(this)
                    .setView(ll)
                    .setTitle("Font Size")
                    .setCancelable(true)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            refreshSettings();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            refreshSettings();
                        }
                    })
                    .create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void handleNightMode(View v) {
        prefs.setNightMode(!prefs.isNightMode());
        themeChanged = true;
        refreshSettings();
    }

    public void handleShowNotification(View v) {
        // The check runs before the toggle, so notifications are cancelled only when the setting
        // goes from on to off.
        if (prefs.isShowNotifications()) {
            cancelNotifications();
        }
        prefs.setShowNotifications(!prefs.isShowNotifications());
        refreshSettings();
    }

    public void handleShowReadItems(View v) {
        prefs.setShowReadItems(!prefs.isShowReadItems());
        refreshSettings();
    }

    public void handleSyncInterval(View v) {
        AlertDialog dialog;
        try {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.sync_interval))
                    .setCancelable(true)
                    .setSingleChoiceItems(
                            new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, syncIntervalLabels), syncIntervalIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sync values are stored exactly as given in
                                    // sync_intervals_values and compared directly in
                                    // refreshSettings, with no unit conversion.
                                    prefs.setUpdateInterval(syncIntervalValues[which]);
                                    dialog.dismiss();
                                    refreshSettings();
                                }
                            })
                    .create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void handleSyncOnStart(View v) {
        prefs.setSyncOnStart(!prefs.isSyncOnStart());
        refreshSettings();
    }

    @SuppressLint("DefaultLocale")
    void refreshSettings() {
        try {
            // One try covers the whole refresh, so an exception stops it at that point and is only
            // printed.
            showNotificationSwitch.setChecked(prefs.isShowNotifications());
            nightModeSwitch.setChecked(prefs.isNightMode());
            downloadOnWifiSwitch.setChecked(prefs.isImageOverWifi());
            syncOnStartSwitch.setChecked(prefs.isSyncOnStart());
            showReadItemsSwitch.setChecked(prefs.isShowReadItems());

            // Formats with the default locale, which is why the method suppresses the
            // DefaultLocale lint warning.
            fontSizeView.setText(String.format("%d", prefs.getFontSize()));

            // Scans every entry; if values repeat the last match wins, and if none matches the
            // label text and index keep their previous values.
            for (int i = 0; i < syncIntervalLabels.length; i++) {
                if (syncIntervalValues[i] == prefs.getUpdateInterval()) {
                    syncIntervalIndex = i;
                    syncIntervalView.setText(syncIntervalLabels[i]);
                }
            }

            // clean interval is stored in milliseconds, the values are in days
            for (int i = 0; i < cleanIntervalLabels.length; i++) {
                // Converts milliseconds to days before comparing; a stored 604800000 gives
                // 604800000 / 86400 / 1000 = 7, matching a value of 7.
                if (cleanIntervalValues[i] == prefs.getCleanInterval() / 86400L / 1000L) {
                    cleanIntervalIndex = i;
                    autoCleanupView.setText(cleanIntervalLabels[i]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        // getSystemService can return null, in which case nothing is cancelled.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    @Override
    public void onBackPressed() {
        // Only one flag is passed on: a theme change takes precedence over cleared storage, and
        // RESULT_OK is set only when neither happened.
        if (themeChanged) {
            MainActivity.themeChanged = true;
        } else if (cacheCleared) {
            MainActivity.feedsChanged = true;
        } else {
            setResult(RESULT_OK);
        }
        // finish comes first, so super runs its default back handling on an activity that is
        // already finishing.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new Preferences(this);
        prefs.setAppOpen(true);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        NewsUtils.enableLayoutNoLimits(this);
        TextView scrim = findViewById(R.id.app_bar_scrim);
        // The scrim's height is set from NewsUtils.getStatusBarHeight before the app bar is
        // resized.
        scrim.setHeight(NewsUtils.getStatusBarHeight(this));
        NewsUtils.resizeAppBar(this, R.id.app_bar);

        showNotificationSwitch = findViewById(R.id.show_notification);
        nightModeSwitch = findViewById(R.id.night_mode);
        downloadOnWifiSwitch = findViewById(R.id.download_on_wifi);
        syncOnStartSwitch = findViewById(R.id.sync_on_start);
        showReadItemsSwitch = findViewById(R.id.show_read_items);
        fontSizeView = findViewById(R.id.font_size);
        autoCleanupView = findViewById(R.id.auto_cleanup);
        clearStorageView = findViewById(R.id.clear_storage);
        syncIntervalView = findViewById(R.id.sync_interval);
        aboutUsView = findViewById(R.id.about_us);

        Resources res = getResources();

        // The arrays must be loaded before refreshSettings at the end of onCreate, which loops
        // over them.
        cleanIntervalLabels = res.getStringArray(R.array.clean_intervals);
        syncIntervalLabels = res.getStringArray(R.array.sync_intervals);
        cleanIntervalValues = res.getIntArray(R.array.clean_intervals_values);
        syncIntervalValues = res.getIntArray(R.array.sync_intervals_values);
        clearOptions = res.getStringArray(R.array.clear_options);

        // toolbar button listener
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // refresh
        refreshSettings();
    }

    @Override
    protected void onPause() {
        // Pause clears the app-open flag and resume sets it again.
        prefs.setAppOpen(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        prefs.setAppOpen(true);
        super.onResume();
    }
}
