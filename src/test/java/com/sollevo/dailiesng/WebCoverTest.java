/*
 * Robolectric tests that follow a stored article from its row in MainActivity's list into
 * WebActivity and CoverPhotoActivity. Robolectric records an activity start but does not launch
 * it, so each test takes the recorded intent and builds the next activity from it. The WebActivity
 * tests check the toolbar, the loaded link, the progress bar, copying the link, and the offline
 * view with its retry. The cover tests check that the image is shown, saved and deleted on back,
 * and that a cover without a path closes. Each test starts from a reset store and a freshly
 * written cover image.
 */
package com.sollevo.dailiesng;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sollevo.dailiesng.database.Article;
import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.database.NewsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebCoverTest {
    /**
     * Only compared as a string; Robolectric's WebView records the URL it is asked to load but
     * does not fetch it.
     */
    static final String LINK = "http://127.0.0.1:1/story.html";
    Context app;
    File image;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.resetStore();
        app = RuntimeEnvironment.getApplication();
        // The bitmap is 40 by 30 pixels, so the width check in the cover test shows that the
        // decoded drawable came from this file.
        image = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Starts the app with one Daily Post article without excerpt and returns its row in the list. */
    View startWithRow() throws Exception {
        // The image path points at the cover file from setUp, so a long press on the row's image
        // opens that file.
        FeedStore.getInstance(app).insert(new Article(LINK, "Story", "", "",
                System.currentTimeMillis(), "me", R.id.nav_daily_post, image.getAbsolutePath(), "news"));
        main = AppHost.start();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler);
        // Both conditions must hold: a row exists and it has a title view. idleUntil returning
        // false within 20000 fails the test here rather than later.
        assertTrue(AppHost.idleUntil(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.title) != null, 20000));
        // Drains the activities MainActivity started while launching, so the next
        // getNextStartedActivity call returns the one started by the click.
        while (shadowOf(main).getNextStartedActivity() != null) { } // the start's own requests
        return list.getChildAt(0);
    }

    @Test
    public void rowWithoutExcerptOpensItsLinkAndCopyLinkCopiesIt() throws Exception {
        startWithRow().performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Builds WebActivity from the intent the row click recorded, so the test uses the same
        // extras the app sends.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        Toolbar toolbar = (Toolbar) web.findViewById(R.id.toolbar);
        WebView browser = (WebView) web.findViewById(R.id.browser);
        // Before any page title arrives, the title is the paper's name and the subtitle is the
        // link.
        assertEquals(NewsUtils.sourceNames.get(R.id.nav_daily_post), toolbar.getTitle());
        assertEquals(LINK, toolbar.getSubtitle());
        assertEquals(LINK, shadowOf(browser).getLastLoadedUrl());
        // A progress of 40 is still short of complete, so the progress bar must be showing.
        shadowOf(browser).getWebChromeClient().onProgressChanged(browser, 40);
        assertEquals(View.VISIBLE, web.findViewById(R.id.progress).getVisibility());
        shadowOf(browser).getWebChromeClient().onReceivedTitle(browser, "Page title");
        // A title received from the page replaces the paper name set at start.
        assertEquals("Page title", toolbar.getTitle());

        shadowOf(web).clickMenuItem(R.id.copy_link);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals(app.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineShowsUnavailableViewAndTapRetries() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored before the retry tap.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // These are the two extras WebActivity reads here: the link to load and the paper's source
        // code.
        Intent intent = new Intent(app, WebActivity.class).putExtra("web_link", LINK).putExtra("web_id", NewsUtils.getSourceCode(R.id.nav_daily_post));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView browser = (WebView) web.findViewById(R.id.browser);
        View unavailable = web.findViewById(R.id.unavailable);
        assertEquals(View.VISIBLE, unavailable.getVisibility());
        // With no network, the browser is hidden and nothing has been loaded.
        assertEquals(View.GONE, browser.getVisibility());
        assertNull(shadowOf(browser).getLastLoadedUrl());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Tapping the unavailable view retries; with the network back, it hides and the link is
        // loaded.
        unavailable.performClick();
        assertEquals(View.GONE, unavailable.getVisibility());
        assertEquals(LINK, shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void rowImageLongPressShowsCoverAndSaveWritesPngToAppFolder() throws Exception {
        startWithRow().findViewById(R.id.image).performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        CoverPhotoActivity cover = Robolectric.buildActivity(CoverPhotoActivity.class, intent).setup().get();
        ImageView view = (ImageView) cover.findViewById(R.id.image);
        // The image is set asynchronously, so the test waits up to 10000 for a bitmap drawable
        // before checking its size.
        assertTrue(AppHost.idleUntil(() -> view.getDrawable() instanceof BitmapDrawable, 10000));
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        shadowOf(cover).clickMenuItem(R.id.action_save);
        File[] saved = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name))
                .listFiles((dir, name) -> name.matches("\\d{14}\\.jpg"));
        assertEquals(1, saved.length);
        assertEquals("Saved to " + saved[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        byte[] head = Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 4);
        // The first four bytes must be the PNG signature 0x89 'P' 'N' 'G'.
        assertTrue(Arrays.equals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head));

        cover.onBackPressed();
        // Leaving the cover screen deletes the cover file it was given.
        assertFalse(image.exists());
    }

    @Test
    public void coverWithoutPathFinishes() {
        // The intent carries no image path, so the activity shows an error toast and finishes
        // during setup.
        CoverPhotoActivity cover = Robolectric.buildActivity(CoverPhotoActivity.class,
                new Intent(app, CoverPhotoActivity.class)).setup().get();
        assertTrue(cover.isFinishing());
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
    }
}
