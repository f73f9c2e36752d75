/*
 * Static helpers shared by the news reader's screens. They cover sizing an app bar that sits under
 * the status bar, window styling on Lollipop and later, saving a bitmap to external storage and
 * registering it with the media scanner, permission and connectivity checks, ad loading, analytics
 * logging, and a background check for a newer store release. The navigation menu ids key three
 * lookups: getSourceCode maps an id to a numeric code, which getNavIdByCode turns back into an id
 * over navIds, and sourceNames and sourceFeedUrls compute a display name and a feed URL for an id
 * on each get. No instance state is kept; the only shared state is the static arrays and maps.
 */
package com.sollevo.dailiesng.database;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sollevo.dailiesng.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Has only static members, so callers use it without creating an instance.
 */
public class NewsUtils {

    /**
     * Lowercases the whole string before raising the first character, so "hELLO" becomes "Hello".
     * str must be non-empty, since array[0] on "" throws ArrayIndexOutOfBoundsException.
     */
    public static String capitalize(String str) {
        char array[] = str.toLowerCase().toCharArray();

        // Uppercase first letter.
        array[0] = Character.toUpperCase(array[0]);

        return new String(array);
    }

    /**
     * Scales dp by the display density and truncates toward zero: at density 1.5, 3 dp is 4.5 px
     * and the method returns 4.
     */
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int)px;
    }

    public static int getActionBarHeight(Activity activity) {
        // 100 px is the fallback when the theme does not define actionBarSize; otherwise the
        // attribute is resolved to pixels for the current display.
        int actionBarHeight = 100;
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,activity.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Returns local midnight at the start of today, in epoch milliseconds. The Date(year, month,
     * day) constructor reads its fields in the default time zone and leaves the time at zero, so
     * any moment today, such as 15:42, maps to the same value.
     */
    public static long getTodayMillis() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        Date today = new Date(date.getYear(), date.getMonth(), date.getDate());
        return today.getTime();
    }

    /**
     * Sets the app bar height to one action bar plus the status bar, then collapses it. The view
     * found by appBarId must be an AppBarLayout inside a CoordinatorLayout or the casts throw
     * ClassCastException, and a missing id gives a NullPointerException. Example: a 168 px action
     * bar and a 72 px status bar give 240. Below Lollipop the status bar term is 0.
     */
    public static void resizeAppBar(Activity activity, int appBarId) {
        AppBarLayout appBarLayout = (AppBarLayout) activity.findViewById(appBarId);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        layoutParams.height = NewsUtils.getActionBarHeight(activity) + NewsUtils.getStatusBarHeight(activity);
        appBarLayout.setExpanded(false);
    }

    /**
     * Uses the same sizing plus extra pixels, but does nothing at all below Lollipop and leaves
     * the layout's own height in place. resizeAppBar still resizes there.
     */
    public static void resizeAppBarWithExtra(Activity activity, int appBarId, int extra) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppBarLayout appBarLayout = (AppBarLayout) activity.findViewById(appBarId);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            layoutParams.height = NewsUtils.getActionBarHeight(activity) + NewsUtils.getStatusBarHeight(activity) + extra;
            appBarLayout.setExpanded(false);
        }
    }

    //Function to save image
    public static String saveBitmapToFile(Context context, Bitmap mBitmap, String newFilename) {
        // The folder is named after the app and sits at the root of external storage, so the
        // caller must hold write storage permission (see requestStoragePermission).
        File folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        FileOutputStream fos = null;
        String path = null;
        try {
            // The mkdirs result is not checked. If the folder cannot be made, creating or opening
            // the file throws, and the method returns null.
            if (!folder.exists() && !folder.isDirectory()) {
                folder.mkdirs();
            }
            // An existing file with the same name is overwritten by the stream, not renamed.
            File image = new File(folder.getAbsolutePath(), newFilename);
            if(!image.exists()) {
                image.createNewFile();
            }
            fos = new FileOutputStream(image);

            // PNG is lossless, so the encoder ignores the quality argument 100.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // path is set only after compress returns, so a failure at any earlier step leaves the
            // result null.
            path = image.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed here on both success and failure. A failed close is only logged
            // and does not clear a path that was already set.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    public static void scanMediaFile(Context context, String filePath) {
        // Null MIME types let the scanner infer the type from the file extension. The scan runs
        // asynchronously and the callback ignores its result, so the caller is not told when the
        // file shows up in media apps.
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // Nothing to do once the scan has finished.
            }
        });
    }

    public static void requestStoragePermission(final Context context, final String permission, String message, final int requestCode) {
        // context must be an Activity, or this cast throws ClassCastException. When the platform
        // says a rationale is due, which happens after an earlier denial without "don't ask
        // again", the message is shown first and the request is made only from the grant button.
        // Otherwise the request goes out at once. Either way the result arrives later in the
        // activity's onRequestPermissionsResult.
        Activity activity = (Activity) context;

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message)
                    .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            ActivityCompat.requestPermissions((Activity) context,
                                    new String[]{permission},
                                    100);
                        }
                    })
            .show();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    requestCode);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    //Status Bar height
    public static int getStatusBarHeight(Activity activity) {
        // Returns 0 below Lollipop, the same gate the window-styling helpers use. It also returns
        // 0 when getIdentifier finds no platform dimen with that name.
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * color must be a string Color.parseColor accepts, such as "#RRGGBB", "#AARRGGBB" or a colour
     * name; anything else throws IllegalArgumentException. The system-bar-backgrounds flag is
     * needed for setStatusBarColor to take effect.
     */
    public static void setStatusBarColor(Window window, String color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(color));
        }
    }

    public static void loadAdView(final AdView adView) {
        // While a request is in flight the call is skipped, so loads never overlap. Each call that
        // does proceed replaces the listener.
        if (!adView.isLoading()) {
            AdRequest adRequest = new AdRequest.Builder().build();

            // The view is shown only once an ad has actually loaded. A failed load leaves its
            // visibility as it was.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(adRequest);
        }
    }

    /**
     * FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars. This is why the app bar
     * helpers add the status bar height to the action bar height.
     */
    public static void enableLayoutNoLimits(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Logs a SELECT_CONTENT event with id as the item id and the contentType argument as the item
     * name. The content type parameter is always the fixed string "image".
     */
    public static void logContentSelected(FirebaseAnalytics firebaseAnalytics, String id, String contentType) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, contentType);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }
    
    /**
     * Returns true only when a manager exists, there is an active network and it reports
     * available. isAvailable says a connection is possible and can be true while the network is
     * still connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // A NullPointerException from the lookup is logged and treated as no network.
            try {
                @SuppressLint("MissingPermission") NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    return activeNetworkInfo.isAvailable();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Asks for the Wi-Fi network type directly rather than the active network, so the result does
     * not depend on which network is the default. getNetworkInfo gives null on devices without
     * Wi-Fi, which yields false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            @SuppressLint("MissingPermission") NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * The seven menu ids whose source codes run from 1010 to 1080. They also appear, in the same
     * order, at the end of navIds.
     */
    public static int[] internationalNavIds = {
            R.id.nav_economic_times,
            R.id.nav_reuters,
            R.id.nav_newyork_times,
            R.id.nav_cnn,
            R.id.nav_techcrunch,
            R.id.nav_fortune,
            R.id.nav_time};

    /**
     * All 25 selectable source menu ids, the 18 with codes from 10 to 210 first. Each entry has a
     * case in getSourceCode, sourceNames and sourceFeedUrls, so adding a source means updating all
     * four together.
     */
    public static int[] navIds = {
            R.id.nav_information_ng,
            R.id.nav_leadership,
            R.id.nav_premium_times,
            R.id.nav_complete_sport,
            R.id.nav_daily_post,
            R.id.nav_guardian,
            R.id.nav_sun,
            R.id.nav_punch,
            R.id.nav_vanguard,
            R.id.nav_this_day,
            R.id.nav_nation,
            R.id.nav_tribune,
            R.id.nav_pm,
            R.id.nav_daily_times,
            R.id.nav_blueprint,
            R.id.nav_nigerian_observer,
            R.id.nav_independent,
            R.id.nav_sporting_tribune,
            R.id.nav_economic_times,
            R.id.nav_reuters,
            R.id.nav_newyork_times,
            R.id.nav_cnn,
            R.id.nav_techcrunch,
            R.id.nav_fortune,
            R.id.nav_time};

    /**
     * Unrecognised ids return 0, which no listed source uses. The 25 codes are distinct, which is
     * what lets getNavIdByCode turn a code back into a single menu id.
     */
    public static int getSourceCode(int navId) {
        int sourceCode = 0;
        switch (navId) {
            case R.id.nav_leadership:
                sourceCode = 20;
                break;
            case R.id.nav_premium_times:
                sourceCode = 30;
                break;
            case R.id.nav_complete_sport:
                sourceCode = 40;
                break;
            case R.id.nav_daily_post:
                sourceCode = 50;
                break;
            case R.id.nav_guardian:
                sourceCode = 60;
                break;
            case R.id.nav_punch:
                sourceCode = 80;
                break;
            case R.id.nav_sun:
                sourceCode = 70;
                break;
            case R.id.nav_vanguard:
                sourceCode = 90;
                break;
            case R.id.nav_nation:
                sourceCode = 100;
                break;
            case R.id.nav_tribune:
                sourceCode = 110;
                break;
            case R.id.nav_pm:
                sourceCode = 120;
                break;
            case R.id.nav_daily_times:
                sourceCode = 130;
                break;
            case R.id.nav_blueprint:
                sourceCode = 150;
                break;
            case R.id.nav_nigerian_observer:
                sourceCode = 160;
                break;
            case R.id.nav_independent:
                sourceCode = 180;
                break;
            case R.id.nav_this_day:
                sourceCode = 200;
                break;
            case R.id.nav_sporting_tribune:
                sourceCode = 210;
                break;
            case R.id.nav_reuters:
                sourceCode = 1010;
                break;
            case R.id.nav_newyork_times:
                sourceCode = 1020;
                break;
            case R.id.nav_cnn:
                sourceCode = 1040;
                break;
            case R.id.nav_economic_times:
                sourceCode = 1050;
                break;
            case R.id.nav_techcrunch:
                sourceCode = 1060;
                break;
            case R.id.nav_fortune:
                sourceCode = 1070;
                break;
            case R.id.nav_time:
                sourceCode = 1080;
                break;
            case R.id.nav_information_ng:
                sourceCode = 10;
                break;
        }

        return sourceCode;
    }

    /**
     * Holds no entries; get is overridden to compute a display name from the menu id, so
     * containsKey, size and iteration still see an empty map. The key must be an Integer: a null
     * key throws NullPointerException on unboxing, and any other type throws ClassCastException.
     */
    public static HashMap sourceNames = new HashMap() {
        @Override
        public Object get(Object id_object) {
            int id = (int) id_object;

            switch (id) {
                case R.id.nav_pm:
                    return "P.M. News";
                case R.id.nav_guardian:
                    return "The Guardian";
                case R.id.nav_information_ng:
                    return "Information Nigeria";
                case R.id.nav_leadership:
                    return "Leadership";
                case R.id.nav_daily_post:
                    return "Daily Post";
                case R.id.nav_daily_times:
                    return "Daily Times";
                case R.id.nav_complete_sport:
                    return "Complete Sports";
                case R.id.nav_premium_times:
                    return "Premium Times";
                case R.id.nav_sun:
                    return "The Sun";
                case R.id.nav_punch:
                    return "The Punch";
                case R.id.nav_vanguard:
                    return "The Vanguard";
                case R.id.nav_nation:
                    return "The Nation";
                case R.id.nav_tribune:
                    return "Nigeria Tribune";
                case R.id.nav_this_day:
                    return "ThisDayLive";
                case R.id.nav_blueprint:
                    return "Blueprint";
                case R.id.nav_nigerian_observer:
                    return "Nigerian Observer";
                case R.id.nav_independent:
                    return "Independent";
                case R.id.nav_sporting_tribune:
                    return "Sporting Tribune";
                case R.id.nav_reuters:
                    return "Reuters";
                case R.id.nav_newyork_times:
                    return "New York Times";
                case R.id.nav_cnn:
                    return "CNN World";
                case R.id.nav_economic_times:
                    return "Economic Times";
                case R.id.nav_techcrunch:
                    return "TechCrunch";
                case R.id.nav_fortune:
                    return "Fortune";
                case R.id.nav_time:
                    return "TIME";
            }

            // Ids without a case fall back to the ordinary lookup, which returns null unless
            // something was put into the map.
            return super.get(id);
        }
    };

    /**
     * Works like sourceNames but returns the feed URL for a menu id, with the same key rules and
     * the same empty backing map.
     */
    public static HashMap sourceFeedUrls = new HashMap() {
        @Override
        public Object get(Object id_object) {
            int id = (int) id_object;

            switch (id) {
                case R.id.nav_pm :
                    return "https://www.pmnewsnigeria.com/feed/";
                case R.id.nav_guardian :
                    return "https://guardian.ng/feed/";
                case R.id.nav_information_ng :
                    return "https://www.informationng.com/feed";
                case R.id.nav_leadership :
                    return "https://leadership.ng/feed/";
                case R.id.nav_daily_post :
                    return "http://dailypost.ng/feed/";
                case R.id.nav_daily_times :
                    return "https://dailytimes.ng/feed/";
                case R.id.nav_complete_sport :
                    return "https://www.completesportsnigeria.com/feed/";
                case R.id.nav_premium_times :
                    return "https://www.premiumtimesng.com/feed";
                case R.id.nav_sun :
                    return "https://sunnewsonline.com/feed/";
                case R.id.nav_punch :
                    return "https://www.punchng.com/feed/";
                case R.id.nav_vanguard :
                    return "https://www.vanguardngr.com/feed/";
                case R.id.nav_nation :
                    return "http://thenationonlineng.net/feed/";
                case R.id.nav_tribune :
                    return "http://www.tribuneonlineng.com/feed/";
                case R.id.nav_this_day :
                    return "https://www.thisdaylive.com/index.php/feed/";
                case R.id.nav_blueprint :
                    return "https://www.blueprint.ng/feed/";
                case R.id.nav_nigerian_observer :
                    return "https://nigerianobservernews.com/feed/";
                case R.id.nav_independent :
                    return "https://independent.ng/feed/";
                case R.id.nav_sporting_tribune :
                    return "http://sportingtribune.com/feed/";
                case R.id.nav_reuters :
                    return "http://feeds.reuters.com/reuters/worldNews";
                case R.id.nav_newyork_times :
                    return "https://rss.nytimes.com/services/xml/rss/nyt/HomePage.xml";
                case R.id.nav_cnn :
                    return "http://rss.cnn.com/rss/cnn_latest.rss";
                case R.id.nav_economic_times :
                    return "https://economictimes.indiatimes.com/rssfeedstopstories.cms";
                case R.id.nav_techcrunch :
                    return "http://feeds.feedburner.com/TechCrunch/";
                case R.id.nav_fortune :
                    return "http://fortune.com/feed/";
                case R.id.nav_time :
                    return "http://feeds.feedburner.com/time/topstories";
            }

            // Unlisted ids return null here unless entries were put into the map.
            return super.get(id);
        }
    };

    /**
     * Leading spaces are kept (" a" becomes " A"), but trailing ones are dropped because split
     * discards trailing empty strings: "a b  " becomes "A B". An input made only of spaces splits
     * into no pieces and returns "".
     */
    public static String capitalizeWords(String text) {
        String[] words = text.split(" ");
        int lastWordIndex = words.length - 1;
        StringBuffer buffer = new StringBuffer();

        int count = 0;
        for (String word: words) {
            // Blank pieces, which come from consecutive spaces, are not capitalized. Every piece
            // but the last is followed by one separator, so "a b" becomes "A B".
            if (word.trim().length() != 0) {
                buffer.append(capitalize(word));
            }
            if (count != lastWordIndex) {
                buffer.append(" ");
            }
            count++;
        }

        return buffer.toString();
    }

    /**
     * Calls getSourceCode on each entry of navIds and returns the id whose code equals code, or 0
     * when none does. Because the codes are distinct, at most one entry matches; code 1010, for
     * example, returns the one id coded 1010.
     */
    public static int getNavIdByCode(int code) {
        int navId = 0;

        for (int id: navIds) {
            if (getSourceCode(id) == code) {
                navId = id;
            }
        }

        return navId;
    }

    /**
     * The anonymous task holds context until it finishes. context must be able to host a dialog,
     * which in practice means an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    public static void checkForUpdate(Context context) {
        new AsyncTask<Object, Void, Object>() {
            // The scores are written in doInBackground and read in onPostExecute; AsyncTask makes
            // those background writes visible to the main-thread callback. A score still at 0
            // means the fetch or the parse failed.
            int storeVersionScore = 0;
            int installedVersionScore = 0;
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    // The fetch gives up after 10 seconds. Any failure is caught below: a network
                    // error, a missing element that makes first() return null, or a non-numeric
                    // version part. The installed score is computed only after the store loop, so
                    // it stays 0 on any such failure and no dialog appears.
                    Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=com.sollevo.dailiesng&hl=en")
                            .timeout(10000)
                            .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .referrer("http://www.google.com").get();
                    if (doc != null) {
                        // Takes the first div whose text contains "Current Version", moves to its
                        // parent, and reads the first span's text as the store version, for
                        // example "1.0.16".
                        String versionText = doc.select("div:contains(Current Version)").first().parent().select("span").first().text();

                        String[] storeVersion = versionText.split("[.]");
                        // The installed version is compared exactly as this literal is written; it
                        // is not read from the package manager.
                        String[] installedVersion = "1.0.15".split("[.]");

                        // Weights the first three dot-separated parts by 10000, 1000 and 1 and
                        // ignores any further parts. "1.0.15" scores 10000 + 0 + 15 = 10015, and a
                        // store "1.1.2" scores 11002, which counts as newer.
                        for (int i = 0; i < storeVersion.length; i++) {
                            if (i == 0) {
                                storeVersionScore = storeVersionScore + (Integer.valueOf(storeVersion[i]) * 10000);
                            } else if (i == 1) {
                                storeVersionScore = storeVersionScore + (Integer.valueOf(storeVersion[i]) * 1000);
                            } else if (i == 2) {
                                storeVersionScore = storeVersionScore + Integer.valueOf(storeVersion[i]);
                            }
                        }

                        for (int i = 0; i < installedVersion.length; i++) {
                            if (i == 0) {
                                installedVersionScore = installedVersionScore + (Integer.valueOf(installedVersion[i]) * 10000);
                            } else if (i == 1) {
                                installedVersionScore = installedVersionScore + (Integer.valueOf(installedVersion[i]) * 1000);
                            } else if (i == 2) {
                                installedVersionScore = installedVersionScore + Integer.valueOf(installedVersion[i]);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object returned) {
                // Both scores must be positive, so a failed check stays silent. A store score
                // equal to or below the installed one also shows nothing.
                if (storeVersionScore > 0 && installedVersionScore > 0) {
                    if (storeVersionScore > installedVersionScore) {
                        try {
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setMessage("There is a newer version of " + context.getString(R.string.app_name) + ". Update now to enjoy the latest features and bug fixes.")
                                    .setTitle("Update Available")
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                dialog.dismiss();
                                                // Tries the store app's market URI first. If no
                                                // activity handles it, the catch opens the
                                                // play_store_url string resource instead.
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sollevo.dailiesng"));
                                                context.startActivity(intent);
                                            } catch (ActivityNotFoundException anf) {
                                                anf.printStackTrace();
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.play_store_url)));
                                                context.startActivity(intent);
                                            }
                                        }
                                    }).create();
                            // show it
                            dialog.show();

                            // The window is read after show, where the dim amount is then set; 0.2
                            // gives a light dim behind the dialog.
                            Window window = dialog.getWindow();
                            if (window != null)
                                window.setDimAmount(0.2f);
                        } catch (Exception e) {
                            // An exception from building or showing the dialog, for example when
                            // the context can no longer show windows, is logged and ignored.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.execute();
    }
}
