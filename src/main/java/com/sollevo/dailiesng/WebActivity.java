/*
 * Shows one article link in an in-app WebView. The toolbar title starts as the source name and
 * switches to the page title, and the subtitle shows the link. onCreate picks a day or night
 * layout, binds the views and styles the window, then calls setupWebView. setupWebView resolves
 * the link and source id, installs the progress and page clients and starts loadContent.
 * loadContent hides the browser until a page starts, or shows the unavailable view when offline,
 * and tapping that view retries. The link field follows every page start, so the copy-link item
 * copies the page now shown, and back returns a result chosen by the source id.
 */
package com.sollevo.dailiesng;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollevo.dailiesng.database.NewsUtils;
import com.sollevo.dailiesng.database.Preferences;

public class WebActivity extends AppCompatActivity {
    WebView browser;
    ProgressBar progress;
    /**
     * Compared by identity with Bundle.EMPTY in setupWebView; while it still holds that object,
     * the full client and settings setup runs instead of restoreState.
     */
    Bundle savedState = Bundle.EMPTY;

    Toolbar toolbar;
    String link;
    /**
     * Boxed so that null can mean not yet resolved; setupWebView fills it from the saved state or
     * the intent, with -1 when the intent carries no id.
     */
    Integer webId;
    Preferences preferences;

    /**
     * Saved-instance values win over intent extras; the intent supplies id and link only when the
     * saved bundle lacks web_id. Must run after onCreate has bound toolbar, browser and progress,
     * since it writes to all three.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void setupWebView(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("web_id")) {
            webId = savedInstanceState.getInt("web_id");
            link = savedInstanceState.getString("web_link");
        }
        if (webId == null) {
            webId = getIntent().getIntExtra("web_id", -1);
            link = getIntent().getStringExtra("web_link");
        }
        // -1 is the getIntExtra default, so an intent without web_id leads straight to
        // onBackPressed, and no setup follows.
        if (webId == -1) {
            onBackPressed();
            return;
        }

        // The source id is mapped to a navigation id and then to a display name; this title lasts
        // only until onReceivedTitle reports the page's own title.
        toolbar.setTitle((String) NewsUtils.sourceNames.get(NewsUtils.getNavIdByCode(webId)));
        toolbar.setSubtitle(link);

        // Tapping the unavailable view retries the load with whatever link currently holds.
        findViewById(R.id.unavailable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadContent();
            }
        });

        if (savedState != Bundle.EMPTY) {
            browser.restoreState(savedState);
            return;
        }

        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Both 0 and 100 count as idle: the bar is hidden and reset so the next load
                // starts from empty, while e.g. 40 shows the bar at 40.
                if (newProgress == 0 || newProgress == 100) {
                    progress.setVisibility(View.GONE);
                    progress.setProgress(0);
                } else {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                toolbar.setTitle(title);
            }
        });

        // JavaScript and DOM storage are on, while script-opened windows and multiple windows are
        // off, so pages stay in this single view.
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        browser.getSettings().setSupportMultipleWindows(false);
        browser.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; DailiesNG Build/1P01; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
        // Passing true also clears disk-cached files, so each setup fetches the page again.
        browser.clearCache(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        browser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Keeping link in step with navigation makes copy-link and retries use the page
                // being loaded, not the one first passed in.
                link = url;
                super.onPageStarted(view, url, favicon);
                // loadContent hid the browser; it becomes visible only once a page starts, so no
                // blank view is shown while waiting.
                browser.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The error view is shown, but the browser is not hidden here.
                findViewById(R.id.unavailable).setVisibility(View.VISIBLE);
            }
        });

        loadContent();

    }

    /**
     * Reads link each time, so a retry loads the last page that started rather than the first one.
     */
    void loadContent() {
        if (NewsUtils.isNetworkAvailable(this)) {
            findViewById(R.id.unavailable).setVisibility(View.GONE);
            browser.setVisibility(View.GONE);
            browser.loadUrl(link);
        } else {
            findViewById(R.id.unavailable).setVisibility(View.VISIBLE);
            browser.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is RESULT_CANCELED only when the source id is 0; any other id, including -1,
        // gives RESULT_OK.
        setResult(webId == 0 ? RESULT_CANCELED : RESULT_OK);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new Preferences(this);
        preferences.setAppOpen(true);

        // Both layouts must contain the toolbar, browser, progress, unavailable, app_bar_scrim and
        // app_bar ids used here and in setupWebView.
        setContentView(preferences.isNightMode() ? R.layout.activity_web_dark : R.layout.activity_web);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        browser = (WebView) findViewById(R.id.browser);
        progress = (ProgressBar) findViewById(R.id.progress);


        if (preferences.isNightMode()) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            // Night mode also dims this window to 5% brightness.
            layout.screenBrightness = 0.05F;
            getWindow().setAttributes(layout);
        }

        NewsUtils.setStatusBarColor(getWindow(), !preferences.isNightMode() ? getResources().getString(R.color.colorPrimary) : getResources().getString(R.color.dark));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        NewsUtils.enableLayoutNoLimits(this);
        TextView appBarScrim = (TextView) findViewById(R.id.app_bar_scrim);
        appBarScrim.setHeight(NewsUtils.getStatusBarHeight(this));

        NewsUtils.resizeAppBarWithExtra(this, R.id.app_bar, 3);

        // Runs last because it writes to toolbar, browser and progress, which are bound above.
        setupWebView(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == R.id.copy_link) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The failure message is the default and is replaced only when a clipboard service is
            // returned.
            int message = R.string.link_copy_failed;
            if (clipboard != null) {
                // The clip is labelled with the app name and carries the current link, which
                // onPageStarted keeps up to date.
                ClipData clip = new ClipData(getString(R.string.app_name),
                        new String[]{"text/plain", "text/html"},
                        new ClipData.Item(link));

                clipboard.setPrimaryClip(clip);
                message = R.string.link_copied;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // appOpen is cleared on pause and set again on resume and in onCreate, so while this
        // screen is paused the flag reads false.
        preferences.setAppOpen(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        preferences.setAppOpen(true);
        super.onResume();
    }
}
