/*
 * Wraps the app's default SharedPreferences with typed getters and setters for reading, sync,
 * display and cleanup settings, plus per-paper titles and links and the user's interest tags. One
 * editor is created per instance and reused by every setter, and each setter calls apply, so the
 * change shows in memory at once and reaches disk in the background. Each getter returns its own
 * default when the key was never written. FeedLoader.parseFeed uses the package-private title and
 * link setters.
 */
package com.sollevo.dailiesng.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollevo.dailiesng.R;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Preferences {
    /**
     * Reused by all setters: each apply writes the edits made on it since the previous apply.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    /**
     * Lint flags an edit() with no commit or apply; here the editor is only stored, and the
     * setters apply it later.
     */
    @SuppressLint("CommitPrefEdits")
    public Preferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    public int getLastPaper() {
        // Until a paper is chosen, the today_papers view is returned.
        return prefs.getInt("last_paper", R.id.today_papers);
    }

    public void setLastPaper(int paper) {
        editor.putInt("last_paper", paper).apply();
    }

    public boolean isCompactView() {
        return prefs.getBoolean("compact_view", false);
    }

    public void setAppIntroduced(boolean introduced) {
        editor.putBoolean("app_was_introduced_2", introduced).apply();
    }

    public boolean isAppIntroduced() {
        return prefs.getBoolean("app_was_introduced_2", false);
    }

    public boolean isReading() {
        return prefs.getBoolean("is_reading", false);
    }

    public void setReading(boolean reading) {
        editor.putBoolean("is_reading", reading).apply();
    }

    public boolean isAppOpen() {
        return prefs.getBoolean("app_open", false);
    }

    public void setAppOpen(boolean open) {
        editor.putBoolean("app_open", open).apply();
    }

    public void setSyncOnStart(boolean startSync) {
        editor.putBoolean("sync_on_start", startSync).apply();
    }

    public boolean isSyncOnStart() {
        return prefs.getBoolean("sync_on_start", true);
    }

    public void setUpdateInterval(int mins) {
        editor.putInt("update_interval", mins).apply();
    }

    public int getUpdateInterval() {
        // Minutes; 30 when never set.
        return prefs.getInt("update_interval", 30);
    }

    public void setShowReadItems(boolean showItems) {
        editor.putBoolean("show_read_items", showItems).apply();
    }

    public boolean isShowReadItems() {
        return prefs.getBoolean("show_read_items", true);
    }

    public void setCompactView(boolean compact) {
        editor.putBoolean("compact_view", compact).apply();
    }

    public void setShowNotifications(boolean show) {
        editor.putBoolean("show_notifications", show).apply();
    }

    public boolean isShowNotifications() {
        return prefs.getBoolean("show_notifications", true);
    }

    public void setNightMode(boolean nightMode) {
        editor.putBoolean("night_mode", nightMode).apply();
    }

    public boolean isNightMode() {
        return prefs.getBoolean("night_mode", false);
    }

    public void setImageOverWifi(boolean imgOverWifi) {
        editor.putBoolean("image_over_wifi", imgOverWifi).apply();
    }

    public boolean isImageOverWifi() {
        return prefs.getBoolean("image_over_wifi", false);
    }

    public void setFontSize(int fontSize) {
        editor.putInt("font_size", fontSize).apply();
    }

    public int getFontSize() {
        return prefs.getInt("font_size", 18);
    }

    public void setCleanInterval(int days) {
        // The 86400L literal makes the product long: 30 days give 2,592,000,000 ms, beyond the int
        // maximum of 2,147,483,647.
        editor.putLong("clean_interval", days * 86400L /* secs/day */ * 1000 /* milli secs/secs */).apply();
    }

    public long getCleanInterval() {
        // The default 259200000 ms is 3 days, the value setCleanInterval(3) would store.
        return prefs.getLong("clean_interval", 259200000);
    }

    void savePaperTitle(int paper, String title) {
        // Keys are built as "paper_" plus NewsUtils.getSourceCode(paper) plus "_title", so each
        // source code gets its own entry.
        editor.putString("paper_" + NewsUtils.getSourceCode(paper) + "_title", title).apply();
    }

    public String getPaperName(int paper) {
        // Reads the static NewsUtils.sourceNames table, not the title stored by savePaperTitle.
        return NewsUtils.sourceNames.get(paper).toString();
    }

    void savePaperLink(int paper, String homeLink) {
        editor.putString("paper_" + NewsUtils.getSourceCode(paper) + "_link", homeLink).apply();
    }

    public void setInterests(IgnoreCaseList tags) {
        SharedPreferences.Editor status;
        // An empty list removes the key, so getInterests later returns an empty list rather than
        // reading an empty stored set.
        if (!tags.isEmpty()) {
            // Copying into a set drops exact duplicates before the tags are stored.
            Set<String> tagsSet = new CopyOnWriteArraySet<>();
            tagsSet.addAll(tags);
            status = editor.putStringSet("interests", tagsSet);
        } else {
            status = editor.remove("interests");
        }

        status.apply();
    }

    public IgnoreCaseList getInterests() {
        // A null default marks a key that was never set; each call fills a new list from the
        // stored set, so changing it does not touch the preferences.
        Set<String> set = prefs.getStringSet("interests", null);
        IgnoreCaseList tagsList = new IgnoreCaseList();
        if (set != null)
            tagsList.addAll(set);
        return tagsList;
    }

    public void clearInterests() {
        // Same effect as setInterests with an empty list.
        editor.remove("interests").apply();
    }
}
