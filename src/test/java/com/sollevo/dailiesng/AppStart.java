/*
 * Runs the app under Robolectric as a launch would go: it serves the sample feeds, starts the main
 * screen, runs the sync that screen asked for and waits for the list to show titled rows. It then
 * draws the window into a bitmap, saves it as target/start.png and prints the action bar subtitle
 * and the title and time of each visible row.
 */
package com.sollevo.dailiesng;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import feedserver.FeedServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README), not a test: starts the app as Android does and shows its main screen
 * after the sync it asks for, with the sample feeds served by the stand-in feed server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Closing the server at the end of the try stops feed serving even when a step fails.
        try (FeedServer server = AppHost.serveFeeds(AppHost.sampleFeeds())) {
            final MainActivity activity = AppHost.start();
            AppHost.runRequestedSync();
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Waits up to 30 seconds for a row that has a title view; the result is not checked,
            // so the screen is drawn either way.
            AppHost.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.title) != null;
                }
            }, 30000);
            // A condition that never holds makes this run the main looper for the full 2 seconds,
            // letting posted work finish before drawing.
            AppHost.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return false;
                }
            }, 2000);

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size, which follows the w360dp-h720dp qualifiers.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap)); // starts the images' fade-in
            // Advancing the looper clock by a second lets the fade-in started by the first draw
            // run out, so the second draw shows the images fully.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
            System.out.println("Subtitle: " + activity.getSupportActionBar().getSubtitle());
            // Rows without a title view are skipped.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
                TextView time = (TextView) list.getChildAt(i).findViewById(R.id.time);
                if (title != null) {
                    System.out.println("Row: " + title.getText() + " | " + (time == null ? "" : time.getText()));
                }
            }
        }
    }
}
