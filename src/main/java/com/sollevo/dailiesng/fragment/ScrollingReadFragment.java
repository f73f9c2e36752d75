/*
 * Shows one stored article in a collapsing-toolbar screen hosted by ScrollingReadActivity, looked
 * up by the link passed in the "feed" argument. onCreate reads the night-mode preference into the
 * static nightMode flag, which picks the light or dark layout and menu in onCreateView.
 * onCreateView finds the views and then calls populateArticle. That method fills the header, wires
 * the paper, bookmark, share, cover and visit-site actions, strips unwanted markup from the
 * article HTML with regexes, and loads the result into a WebView inside a themed template. The
 * main floating button opens and closes a share/bookmark menu through expandFabMenu and
 * collapseFabMenu, which share the fabExpanded flag.
 */
package com.sollevo.dailiesng.fragment;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.MobileAds;
import com.sollevo.dailiesng.CoverPhotoActivity;
import com.sollevo.dailiesng.MainActivity;
import com.sollevo.dailiesng.R;
import com.sollevo.dailiesng.ScrollingReadActivity;
import com.sollevo.dailiesng.WebActivity;
import com.sollevo.dailiesng.database.Article;
import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.database.NewsUtils;
import com.sollevo.dailiesng.database.Preferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All view fields below are only assigned in onCreateView. When no article is found, the content
 * views and the divider and visit-site view stay unassigned, so populateArticle and the collapse
 * listeners must only run on the found-article path.
 */
public class ScrollingReadFragment extends Fragment {
    /**
     * Static, so every instance and ScrollingReadActivity see one value. It is reread from
     * Preferences in each onCreate and read again during inflation and templating.
     */
    public static boolean nightMode;
    /**
     * True while the share and bookmark buttons are shown. expandFabMenu sets it and
     * collapseFabMenu clears it, and the main fab's click handler reads it to choose between the
     * two.
     */
    public boolean fabExpanded;
    /**
     * Looked up from FeedStore by link. populateArticle later rewrites its content field in place.
     */
    Article article;
    public int pageOffset = 0;

    TextView titleView;
    FloatingActionButton shareFab;
    FloatingActionButton bookmarkFab;
    TextView paperView;
    TextView authorView;
    WebView contentView;
    TextView timeView;
    FloatingActionButton fab;
    Toolbar toolbar;
    View visitSiteView;
    View shareFabContainer;
    View bookmarkFabContainer;
    TextView picsInfoView;
    ImageView coverImage;
    AppBarLayout appBar;

    View authorDivider;
    Preferences prefs;
    CollapsingToolbarLayout collapsingLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new Preferences(getContext());
        // Read before onCreateView runs, because the layout and menu choice there depend on it.
        nightMode = prefs.isNightMode();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result;

        // Inflated without attaching to the container; the fragment framework adds the returned
        // view itself.
        result = inflater.inflate(nightMode ? R.layout.content_scrolling_read_dark : R.layout.content_scrolling_read, container, false);

        toolbar = (Toolbar) result.findViewById(R.id.toolbar);
        toolbar.inflateMenu(nightMode ? R.menu.menu_scrolling_read_dark : R.menu.menu_scrolling_read);

        collapsingLayout = (CollapsingToolbarLayout) result.findViewById(R.id.toolbar_layout);
        // Goes through the activity's static instance field, so that field must already be set
        // when this fragment's view is created.
        ScrollingReadActivity.instance.setSupportActionBar(toolbar);

        // With the collapsing title disabled, the article title is shown only by titleView.
        collapsingLayout.setTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new BackClickListener());

        fab = (FloatingActionButton) result.findViewById(R.id.fab);
        shareFab = (FloatingActionButton) result.findViewById(R.id.share_fab_fab);
        bookmarkFab = (FloatingActionButton) result.findViewById(R.id.boomkark_fab_fab);
        shareFabContainer = result.findViewById(R.id.share_fab);
        bookmarkFabContainer = result.findViewById(R.id.bookmark_fab);
        appBar = (AppBarLayout) result.findViewById(R.id.app_bar);
        coverImage = (ImageView) result.findViewById(R.id.image);

        Bundle data = getArguments();
        // Stays null when the fragment was created without arguments; whatever getByLink returns
        // for that decides which branch runs below.
        String link = null;

        if (data != null) {
            link = data.getString("feed");
        }
        article = FeedStore.getInstance(getActivity()).getByLink(link);

        // The content views are looked up only when an article exists. Otherwise the host is sent
        // back and the view is returned early, before populateArticle can run.
        if (article != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click toggles the menu, based on fabExpanded.
                    if (!fabExpanded) {
                        expandFabMenu();
                    }
                    else {
                        collapseFabMenu();
                    }
                }
            });

            titleView = (TextView) result.findViewById(R.id.title);
            authorView = (TextView) result.findViewById(R.id.author);
            paperView = (TextView) result.findViewById(R.id.paper);
            timeView = (TextView) result.findViewById(R.id.time);
            picsInfoView = (TextView) result.findViewById(R.id.pics_info);
            contentView = (WebView) result.findViewById(R.id.content);
        }
        else {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }

            // Nothing to show without an article
            return result;
        }

        authorDivider = result.findViewById(R.id.author_divider);
        visitSiteView = result.findViewById(R.id.visit_site);
        // Must run after all the findViewById calls above, since it dereferences every one of
        // those views.
        populateArticle();

        // Taps on the page, the web view, author, title or caption close the menu. collapseFabMenu
        // returns at once when the menu is already closed, so these taps are harmless then.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collapseFabMenu();
            }
        };

        result.setOnClickListener(clickListener);
        contentView.setOnClickListener(clickListener);
        authorView.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);
        picsInfoView.setOnClickListener(clickListener);

        // admob
        MobileAds.initialize(getActivity(), getString(R.string.admob_app_id));

        return result;
    }

    @SuppressLint("SetJavaScriptEnabled")
    void populateArticle() {
        // Clears any previous cover before Glide loads the new one at the end of this method.
        coverImage.setImageBitmap(null);
        titleView.setText(article.title);
        // Relative to now with one-second resolution; an article stamped 90 seconds ago reads like
        // "1 minute ago", worded by the locale.
        timeView.setText(DateUtils.getRelativeTimeSpanString(article.time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString());

        // An author made only of whitespace counts as empty, which hides both the name and its
        // divider.
        if (!TextUtils.isEmpty(article.author.trim())) {
            authorView.setText(article.author.trim());
        }
        else {
            authorView.setVisibility(View.GONE);
            authorDivider.setVisibility(View.GONE);
        }

        paperView.setText(prefs.getPaperName(NewsUtils.getNavIdByCode(article.paper)));
        // Hands the paper's nav id back to the activity that started ScrollingReadActivity, with
        // RESULT_OK, and closes the reader.
        paperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("paper", NewsUtils.getNavIdByCode(article.paper));

                ScrollingReadActivity.instance.setResult(Activity.RESULT_OK, resultIntent);
                ScrollingReadActivity.instance.finish();
            }
        });

        // The initial icon reflects the stored archive state for this link.
        bookmarkFab.setImageResource(FeedStore.getInstance(getActivity()).isArchived(article.link) ? R.drawable.ic_bookmark_white : R.drawable.ic_bookmark_border_black);
        bookmarkFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is read from FeedStore on each click rather than from a cached flag,
                // so the toggle follows the store even if it changed elsewhere.
                if (!FeedStore.getInstance(getActivity()).isArchived(article.link)) {
                    FeedStore.getInstance(getActivity()).archive(article.link);
                    bookmarkFab.setImageResource(R.drawable.ic_bookmark_white);

                    collapseFabMenu();
                    Toast.makeText(getContext(), article.title + " " + getString(R.string.added_to_bookmark), Toast.LENGTH_SHORT).show();
                }
                else {
                    FeedStore.getInstance(getActivity()).unarchive(article.link);
                    bookmarkFab.setImageResource(R.drawable.ic_bookmark_border_black);

                    collapseFabMenu();
                    Toast.makeText(getContext(), article.title + " " + getString(R.string.removed_from_bookmark), Toast.LENGTH_SHORT).show();
                }
            }
        });

        visitSiteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ScrollingReadActivity.instance, WebActivity.class);
                intent.putExtra("web_link", article.link);
                intent.putExtra("web_id", article.paper);

                // Started from the fragment, so the result comes back through this fragment under
                // webPageRequestCode.
                startActivityForResult(intent, ScrollingReadActivity.webPageRequestCode);
            }
        });

        shareFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, article.title + ". " + article.link);

                // If the chooser cannot be started, the exception is printed and the user gets a
                // short toast instead.
                try {
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_with)));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.no_share_app, Toast.LENGTH_SHORT).show();
                }
            }
        });

        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseFabMenu();

                // The tap always closes the menu, but the full-size cover screen opens only when
                // the article has an image URL.
                if (!TextUtils.isEmpty(article.image)) {
                    Intent i = new Intent(getActivity(), CoverPhotoActivity.class);
                    i.putExtra("cover_photo_parcel", article.image);
                    startActivityForResult(i, ScrollingReadActivity.coverPhotoRequestCode);
                }
            }
        });

        // Drop the first inline image, except for Punch articles

        Matcher matcher = Pattern.compile("<img(.*?)src=(['\"])([^'\"]+)\\2(.*?)>").matcher(article.content);
        // The pattern requires src quoted with matching quotes through the backreference; for
        // example <img class="a" src='x.jpg'> is removed, while an unquoted src is not matched.
        if (NewsUtils.getNavIdByCode(article.paper) != R.id.nav_punch) {
            if (matcher.find()) article.content = matcher.replaceFirst("");
        }

        // Strip scripts, styles and links

        matcher = Pattern.compile("<(script|style|link)(.*?)>((.*?)</\\1>)*", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(article.content)  ;
        // Removes each script, style or link opening tag, plus any directly following body and
        // matching close tag. For example, <script>var a=1;</script> goes entirely, and a bare
        // <link rel="x"> goes because the closing group may repeat zero times.
        if (matcher.find()) article.content = matcher.replaceAll("");

        matcher = Pattern.compile("width=(['\"])([^'\"]+)\\1", Pattern.MULTILINE).matcher(article.content);
        if (NewsUtils.getNavIdByCode(article.paper) != R.id.nav_punch) {
            // Removes every quoted width attribute, for example width="640", except on nav_punch
            // papers.
            article.content = matcher.replaceAll("");
        }

        matcher = Pattern.compile("height=(['\"])([^'\"]+)\\1", Pattern.MULTILINE).matcher(article.content);
        if (NewsUtils.getNavIdByCode(article.paper) != R.id.nav_punch) {
            // Same rule as the width removal, for height attributes.
            article.content = matcher.replaceAll("");
        }

        matcher = Pattern.compile("<!\\[CDATA\\[(.*?)\\]\\]>", Pattern.MULTILINE).matcher(article.content);
        // Removes whole CDATA sections, including the text inside them.
        article.content = matcher.replaceAll("");

        matcher = Pattern.compile("<p>The\\s*post\\s*<a\\s*rel=\"nofollow\"(.*?)<\\/p>", Pattern.MULTILINE).matcher(article.content);
        // Drops the trailing "The post … </p>" paragraph that starts with a nofollow link.
        article.content = matcher.replaceAll("");

        matcher = Pattern.compile("<button(.*?)>[^>]+>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(article.content);
        // Matches the opening tag and then text up to the next '>'. For <button
        // class="x">Share</button>, that span covers the whole element, label included.
        article.content = matcher.replaceAll("");

        // FIGURE AND FIGCAPTION
        if (NewsUtils.getNavIdByCode(article.paper) == R.id.nav_sun && !TextUtils.isEmpty(article.image)) {
            // For nav_sun with a cover image, the first paragraph is taken as the photo caption.
            matcher = Pattern.compile("<p(.*?)>(.*?)<\\/p>").matcher(article.content);

            if (matcher.find()) {
                // A caption of one character or less is not shown, but replaceFirst below still
                // removes that paragraph.
                if (matcher.group(2).trim().length() > 1) {
                    picsInfoView.setText(Html.fromHtml(matcher.group(2).trim()));
                    picsInfoView.setVisibility(View.VISIBLE);
                }

                article.content = matcher.replaceFirst("");
            }
        }

        else if ((NewsUtils.getNavIdByCode(article.paper) == R.id.nav_vanguard ||
                NewsUtils.getNavIdByCode(article.paper) == R.id.nav_tribune) &&
                !TextUtils.isEmpty(article.image)) {

            // For nav_vanguard and nav_tribune, the first figcaption becomes the caption and is
            // removed from the body.
            matcher = Pattern.compile("<figcaption(.*?)>(.*?)<\\/figcaption>").matcher(article.content);

            if (matcher.find()) {
                if (matcher.group(2).trim().length() > 1) {
                    picsInfoView.setText(Html.fromHtml(matcher.group(2).trim()));
                    picsInfoView.setVisibility(View.VISIBLE);
                }

                article.content = matcher.replaceFirst("");
            }
        }

        else if (NewsUtils.getNavIdByCode(article.paper) == R.id.nav_guardian &&
                !TextUtils.isEmpty(article.image)) {

            // For nav_guardian, the caption is the first paragraph whose class is exactly
            // wp-caption-text in either quote style.
            matcher = Pattern.compile("<p\\s*class=(['\"])wp-caption-text\\1>(.*?)<\\/p>").matcher(article.content);

            if (matcher.find()) {
                if (matcher.group(2).trim().length() > 1) {
                    picsInfoView.setText(Html.fromHtml(matcher.group(2).trim()));
                    picsInfoView.setVisibility(View.VISIBLE);
                }

                article.content = matcher.replaceFirst("");
            }
        }

        else if (NewsUtils.getNavIdByCode(article.paper) == R.id.nav_information_ng &&
                !TextUtils.isEmpty(article.image)) {

            // For nav_information_ng, <em><span>…</span></em> is tried first, and
            // <span><em>…</em></span> only when the first pattern finds nothing. In both cases a
            // match is removed whether or not it is long enough to show.
            matcher = Pattern.compile("<em><span>(.*?)<\\/span><\\/em>").matcher(article.content);

            if (matcher.find()) {
                if (matcher.group(1).trim().length() > 1) {
                    picsInfoView.setText(Html.fromHtml(matcher.group(1).trim()));
                    picsInfoView.setVisibility(View.VISIBLE);
                    article.content = matcher.replaceFirst("");
                }

                else article.content = matcher.replaceFirst("");
            }

            else {
                matcher = Pattern.compile("<span><em>(.*?)<\\/em><\\/span>").matcher(article.content);

                if (matcher.find()) {
                    if (matcher.group(1).trim().length() > 1) {
                        picsInfoView.setText(Html.fromHtml(matcher.group(1).trim()));
                        picsInfoView.setVisibility(View.VISIBLE);
                        article.content = matcher.replaceFirst("");
                    }

                    else article.content = matcher.replaceFirst("");
                }
            }
        }

        // Removes attribute-free empty elements whose closing tag names the same element, such as
        // <p> </p> or <em></em>. It is one pass, so <div><p></p></div> leaves <div></div>.
        article.content = article.content.replaceAll("<([a-zA-Z]+)>\\s*<\\/\\1>", "");

        // Each color placeholder takes a resource color string minus its first three characters,
        // behind a new '#'; a value in #AARRGGBB form, such as #ff3f51b5, becomes #3f51b5.
        String content = getString(R.string.feed_body).replace("{LINK_COLOR}",
                "#" + (ScrollingReadFragment.nightMode ? getResources().getString(R.color.colorAccent) : getResources().getString(R.color.colorPrimary)).substring(3));

        // The font size is inserted as a plain number; its unit depends on how the template uses
        // it.
        content = content.replace("{FONT_SIZE}", prefs.getFontSize() + "");
        content = content.replace("{FORE_COLOR}", "#" + (ScrollingReadFragment.nightMode ? getResources().getString(R.color.darkText) : getResources().getString(R.color.three)).substring(3));
        content = content.replace("{BACK_COLOR}", "#" + (ScrollingReadFragment.nightMode ? getResources().getString(R.color.dark) : getResources().getString(R.color.white)).substring(3));

        // Parsing and reserializing through Html reduces the body to the markup that
        // android.text.Html supports before it is placed in the template.
        article.content = content.replace("{CONTENT}", Html.toHtml(Html.fromHtml(article.content.trim())));

        // Every link the page tries to follow opens in WebActivity under inlineLinkRequestCode
        // instead, and returning true stops the web view from navigating itself.
        contentView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(ScrollingReadActivity.instance, WebActivity.class);
                intent.putExtra("web_link", url);
                intent.putExtra("web_id", article.paper);

                startActivityForResult(intent, ScrollingReadActivity.inlineLinkRequestCode);
                return true;
            }
        });

        // Single-column layout together with the width and height removal above lets content
        // reflow to the screen width. Pinch zoom stays available but without the on-screen
        // buttons.
        contentView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        contentView.getSettings().setDisplayZoomControls(false);
        contentView.getSettings().setBuiltInZoomControls(true);

        contentView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        contentView.getSettings().setJavaScriptEnabled(true);
        contentView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        contentView.setVerticalScrollBarEnabled(false);
        contentView.setHorizontalScrollBarEnabled(false);
        contentView.getSettings().setDomStorageEnabled(true);
        contentView.setWebChromeClient(new WebChromeClient());
        contentView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // The web view is given the finished template as it is, and article.content now holds that
        // whole page rather than the cleaned body alone.
        contentView.loadDataWithBaseURL(null, article.content, "text/html", "UTF-8", null);

        // The cover is loaded only while getContext() is non-null. Without a cover URL, a theme-matching
        // placeholder drawable is loaded through the same chain.
        if (getContext() != null) {
            // The placeholder color follows the theme while the image loads; DiskCacheStrategy.ALL
            // lets Glide keep it on disk for later loads.
            if (!TextUtils.isEmpty(article.image)) {
                Glide.with(getContext()).load(article.image)
                        .apply(new RequestOptions().centerCrop()
                                .placeholder(nightMode ? R.color.darkDark : R.color.colorPrimary)
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(coverImage);
            }

            else {
                int res = nightMode ? R.drawable.no_read_image_dark : R.drawable.no_read_image;
                Glide.with(getContext()).load(res)
                        .apply(new RequestOptions().centerCrop()
                                .placeholder(nightMode ? R.color.darkDark : R.color.colorPrimary)
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(coverImage);
            }

        }
    }

    /**
     * Makes both containers visible, rotates the fab half a turn and slides the containers up.
     * With a fab height of 56 px, share moves to -86 and bookmark to -142. Any exception is
     * printed rather than thrown.
     */
    public void expandFabMenu() {
        try {
            fabExpanded = true;
            shareFabContainer.setVisibility(View.VISIBLE);
            bookmarkFabContainer.setVisibility(View.VISIBLE);

            fab.animate().rotationBy(180).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the rotation ends, the fab shows the close icon.
                    shareFabContainer.setVisibility(View.VISIBLE);
                    bookmarkFabContainer.setVisibility(View.VISIBLE);
                    fab.setImageResource(R.drawable.ic_clear_white);
                    fab.clearAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            shareFabContainer.animate().translationY(-(fab.getHeight() + 30));
            bookmarkFabContainer.animate().translationY(-((fab.getHeight() * 2) + 30));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The containers slide back first and are hidden only when the rotation ends. The icon returns
     * to the closed state at the same point. A closed menu is left as it is.
     */
    public void collapseFabMenu() {
        try {
            // Returns early when closed, and the flag is cleared before the animations start, so
            // repeated taps during the animation do not start a second collapse.
            if (!fabExpanded) return;
            fabExpanded = false;
            shareFabContainer.animate().translationY(0);
            bookmarkFabContainer.animate().translationY(0);

            fab.animate().rotationBy(-180).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    shareFabContainer.setVisibility(View.GONE);
                    bookmarkFabContainer.setVisibility(View.GONE);
                    // The icon goes back to its closed-state image once the rotation has finished.
                    fab.setImageResource(R.drawable.ic_publish_black);
                    fab.clearAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.night_mode) {
            // Stores the opposite of the current mode, raises MainActivity's themeChanged flag,
            // and recreates the activity so that onCreate and onCreateView run again with the new
            // layouts.
            prefs.setNightMode(!nightMode);

            ScrollingReadFragment.nightMode = true;
            MainActivity.themeChanged = true;

            if (getActivity() != null) {
                getActivity().recreate();
            }
        }

        // The night-mode item still falls through to the default handling after the recreate is
        // requested.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so it holds no reference to the fragment. The toolbar's navigation button finishes
     * the reader through the activity's finishWithResult.
     */
    private static class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) { ScrollingReadActivity.instance.finishWithResult(); }
    }
}
