package com.sollevo.dailiesng;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.koushikdutta.ion.Ion;
import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.sync.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import feedserver.FeedServer;

import static org.robolectric.Shadows.shadowOf;

/** The host's part, as Android does it, for the start and the tests: launch, permissions, syncs, feeds. */
public class AppHost {
    public static final String AUTHORITY = "com.sollevo.dailiesng.datasync.provider";
    public static final Account ACCOUNT = new Account("DailiesNG", "dailies.ng");

    /** Serves the feeds in dir to the app's http:// feed URLs (Ion) and images (Glide) through the stand-in server. */
    public static FeedServer serveFeeds(File dir) throws IOException {
        FeedServer server = new FeedServer(dir);
        Context context = RuntimeEnvironment.getApplication();
        Ion.getDefault(context).configure().proxy("127.0.0.1", server.getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Copies the sample feeds of the test resources into a new folder that a test may change. */
    public static File sampleFeeds() throws IOException {
        Path from = new File("src/test/resources/feeds").toPath();
        Path to = Files.createTempDirectory("feeds");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return to.toFile();
    }

    /** Starts the launcher activity from its intent, resumed, and answers its permission requests as a user granting them. */
    public static MainActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        grant(activity, 1000, Manifest.permission.GET_ACCOUNTS);
        grant(activity, 100, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idle();
        return activity;
    }

    static void grant(Activity activity, int requestCode, String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Runs the sync that the app requested last, through SyncService's adapter as the sync framework does. */
    public static void runRequestedSync() throws Exception {
        Bundle extras = ShadowContentResolver.getStatus(ACCOUNT, AUTHORITY).syncExtras;
        runSync(extras == null ? Bundle.EMPTY : extras);
    }

    public static void runSync(Bundle extras) throws Exception {
        IBinder binder = Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync framework calls from the system
        try {
            ISyncAdapter.Stub.asInterface(binder).startSync(null, AUTHORITY, ACCOUNT, extras);
        } finally {
            ShadowBinder.reset();
        }
    }

    /** Forgets the store that an earlier test of the same class opened (FeedStore keeps one for the process). */
    public static void resetStore() throws Exception {
        Field instance = FeedStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper, as the app's main thread would, until the condition holds or the time is up. */
    public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
