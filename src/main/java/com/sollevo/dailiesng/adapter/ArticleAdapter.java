/*
 * Binds Article rows to a RecyclerView, choosing between full and compact layouts, each with or
 * without an image. In the main feed it inserts an ad row after every eight articles.
 * getItemCount, getItemViewType and adjustPosition share one rule, read from
 * MainActivity.currentSection and compactView, to map list positions to item indexes, so they must
 * change together. Binding fills text, read and archived markers from FeedStore and a share
 * dialog, and adds a click path to either MainActivity.openArticleWithAd or WebActivity. The
 * mutation methods keep MainActivity.articleLinks as a list parallel to items and use it to
 * skip duplicate links.
 */
package com.sollevo.dailiesng.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.google.android.gms.ads.AdView;
import com.sollevo.dailiesng.CoverPhotoActivity;
import com.sollevo.dailiesng.MainActivity;
import com.sollevo.dailiesng.R;
import com.sollevo.dailiesng.ScrollingReadActivity;
import com.sollevo.dailiesng.WebActivity;
import com.sollevo.dailiesng.database.Article;
import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.database.NewsUtils;
import com.sollevo.dailiesng.database.Preferences;

import java.util.ArrayList;
import java.util.List;

public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private AppCompatActivity activity;
    private RequestManager requestManager;
    /**
     * Replaced by the constructor's list itself, so changes made through this adapter act on the
     * caller's list object.
     */
    private List<Article> items = new ArrayList<>();
    int selectedIndex = -1;
    /**
     * Built by initImageOptions from the night-mode setting at the moment of that call.
     */
    private RequestOptions imageOptions;
    private TransitionOptions transitionOptions;
    private Preferences preferences;

    public ArticleAdapter(AppCompatActivity activity, RequestManager requestManager, List<Article> items) {
        this.items = items;
        this.activity = activity;
        this.requestManager = requestManager;
        preferences = new Preferences(this.activity);
        initImageOptions();
        transitionOptions = new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade();
    }


    // An ad row follows every eight articles, so list positions are mapped back to item indexes
    private int adjustPosition(int position) {
        // In bookmarks, latest news or compact view no ads are inserted, so positions map one to
        // one.
        if (MainActivity.currentSection == R.id.bookmarks || MainActivity.currentSection == R.id.latest_news || MainActivity.compactView)
            return position;
        // Subtracts the ads at or before this row: row 9 gives 9 - 1 = 8, row 18 gives 18 - 2 =
        // 16. Ad rows (8, 17, ...) never reach here from binding or typing, because both return
        // first.
        return position - (position / 9);
    }

    @Override
    public int getItemCount() {
        // Uses the same section test as adjustPosition and getItemViewType; if they disagree,
        // positions and counts no longer line up.
        if (MainActivity.currentSection == R.id.bookmarks || MainActivity.currentSection == R.id.latest_news || MainActivity.compactView)
            return items.size();
        // One ad per full eight items, only once there are more than eight: 8 items give 8 rows, 9
        // give 10, and 20 give 22 with ads at rows 8 and 17.
        return items.size() + (items.size() > 0 && items.size() > 8 ? items.size() / 8 : 0);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id 0.
        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Ad rows (type 3) load their ad when created in onCreateViewHolder, so binding does
        // nothing for them.
        if (getItemViewType(position) == 3) return;
        final Article article = items.get(adjustPosition(position));
        final ArticleViewHolder viewHolder = (ArticleViewHolder) holder;
        // Any exception while binding is printed, and the row keeps whatever was set before it.
        try {
            // Set item views based on your views and data model
            viewHolder.titleView.setText(article.title);
            // Articles under a minute old show just_now; older ones get a relative span with a
            // one-second minimum resolution.
            if (System.currentTimeMillis() - article.time > DateUtils.MINUTE_IN_MILLIS) {
                viewHolder.timeView.setText(DateUtils.getRelativeTimeSpanString(article.time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString());
            } else {
                viewHolder.timeView.setText(R.string.just_now);
            }
            // The excerpt is parsed as HTML, with an ellipsis appended only when it has text after
            // trimming.
            viewHolder.excerptView.setText(Html.fromHtml(article.description + (TextUtils.isEmpty(article.description.trim()) ? "" : "...")));

            View.OnClickListener callback = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Articles with a non-blank excerpt go through MainActivity.openArticleWithAd
                    // with both the item index and the raw row, e.g. row 9 passes 8 and 9; blank
                    // ones open the link in WebActivity.
                    if (!TextUtils.isEmpty(article.description.trim())) {
                        // The row is read at click time through viewHolder.getAdapterPosition()
                        // rather than taken from the bound position.
                        int pos = viewHolder.getAdapterPosition();
                        MainActivity.openArticleWithAd(getActivity(), article.link, adjustPosition(pos), pos);
                    } else {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("web_link", article.link);
                        // WebActivity reads web_link and web_id, and its result code depends on
                        // this source id.
                        intent.putExtra("web_id", article.paper);
                        MainActivity.scrollTarget = viewHolder.getAdapterPosition();
                        // The request code is the ScrollingReadActivity.webPageRequestCode constant,
                        // so the activity's result handling must match that value.
                        getActivity().startActivityForResult(intent, ScrollingReadActivity.webPageRequestCode);
                    }
                }
            };

            viewHolder.rootView.setOnClickListener(callback);

            // Archived and read markers are looked up in FeedStore by link on every bind.
            if (FeedStore.getInstance(getActivity()).isArchived(article.link))
                viewHolder.bookmarkView.setVisibility(View.VISIBLE);
            else
                viewHolder.bookmarkView.setVisibility(View.GONE);

            if (FeedStore.getInstance(getActivity()).isRead(article.link))
                viewHolder.readView.setVisibility(View.VISIBLE);
            else
                viewHolder.readView.setVisibility(View.GONE);

            viewHolder.shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The names are matched by index with the icon array below and the package
                    // switch, so all three must list the same networks in the same order.
                    final String[] socials = activity.getResources().getStringArray(R.array.social_networks);
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setCancelable(true)
                            .setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item, socials) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    // Only four icons exist, so a social_networks array longer
                                    // than four would throw here.
                                    int[] resIds = {R.drawable.whatsapp, R.drawable.facebook, R.drawable.twitter, R.drawable.snapchat};
                                    if (convertView == null)
                                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.simple_list_item, parent, false);
                                    TextView title = (TextView) convertView.findViewById(android.R.id.text1);
                                    title.setText(socials[position]);
                                    title.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(resIds[position]), null, null, null);
                                    return convertView;
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.share_subject));
                                    // The shared text is the title, a period and the link.
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, article.title + ". " + article.link);

                                    // Each index from 0 to 3 pins the intent to one app package;
                                    // any other index leaves the intent without a package.
                                    switch (i) {
                                        case 0:
                                            shareIntent.setPackage("com.whatsapp");
                                            break;
                                        case 1:
                                            shareIntent.setPackage("com.facebook.katana");
                                            break;
                                        case 2:
                                            shareIntent.setPackage("com.twitter.android");
                                            break;
                                        case 3:
                                            shareIntent.setPackage("com.snapchat.android");
                                            break;
                                    }
                                    try {
                                        getActivity().startActivity(shareIntent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getActivity(), "You must have the " + socials[i] + " app installed to share to " + socials[i], Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).create();

                    dialog.show();
                }
            });

            // Load image
            if (getItemViewType(position) == 1 || getItemViewType(position) == 5) {
                // On Wi-Fi the article image always loads; compact rows add the extra .thumbnail(0.05f)
                // step.
                if (NewsUtils.isWifiConnected(getActivity())) {
                    if (!MainActivity.compactView)
                        requestManager
                                .load(article.image)
                                .apply(imageOptions)
                                .transition(transitionOptions)
                                .into(viewHolder.imageView);
                    else
                        requestManager
                                .load(article.image)
                                .thumbnail(0.05f)
                                .apply(imageOptions)
                                .transition(transitionOptions)
                                .into(viewHolder.imageView);
                } else {
                    if (!MainActivity.compactView) {
                        // Off Wi-Fi, the isImageOverWifi preference decides: when it is true, the
                        // theme's no-image drawable is shown instead of the article picture.
                        if (!preferences.isImageOverWifi()) {
                            requestManager
                                    .load(article.image)
                                    .apply(imageOptions)
                                    .transition(transitionOptions)
                                    .into(viewHolder.imageView);
                        } else {
                            requestManager
                                    .load(MainActivity.nightMode ? R.drawable.no_image_dark : R.drawable.no_image)
                                    .into(viewHolder.imageView);
                        }
                    } else {
                        if (!preferences.isImageOverWifi()) {
                            requestManager
                                    .load(article.image)
                                    .thumbnail(0.05f)
                                    .apply(imageOptions)
                                    .transition(transitionOptions)
                                    .into(viewHolder.imageView);
                        } else {
                            requestManager
                                    .load(MainActivity.nightMode ? R.drawable.no_image_dark : R.drawable.no_image)
                                    .thumbnail(0.05f)
                                    .into(viewHolder.imageView);
                        }
                    }
                }
                // The image shares the row's click handler, so tapping it opens the article the
                // same way.
                viewHolder.imageView.setOnClickListener(callback);
                viewHolder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!TextUtils.isEmpty(article.image)) {
                            Activity activity = getActivity();
                            Intent intent = new Intent(activity, CoverPhotoActivity.class);
                            intent.putExtra("cover_photo_parcel", article.image);
                            // Reads the row at long-click time, like the click handler.
                            MainActivity.scrollTarget = viewHolder.getAdapterPosition();
                            activity.startActivityForResult(intent, ScrollingReadActivity.coverPhotoRequestCode);
                        }
                        // Returning false leaves the long click unconsumed.
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves an article whose link is already held; link and article go in at the same index, so
     * articleLinks stays parallel to items and holds each link once. No adapter notification
     * is sent here.
     */
    public void insertItem(Article article, int position) {
        int held = MainActivity.articleLinks.indexOf(article.link);
        if (held >= 0) {
            MainActivity.articleLinks.remove(held);
            items.remove(held);
        }
        MainActivity.articleLinks.add(position, article.link);
        items.add(position, article);
    }


    /**
     * Appends in order and drops articles whose link is already held, including repeats within
     * data itself, since each added link is checked for later ones.
     */
    public void appendItems(List<Article> data) {
        for (Article article : data) {
            if (MainActivity.articleLinks.indexOf(article.link) < 0) {
                MainActivity.articleLinks.add(article.link);
                items.add(article);
            }
        }
    }

    /**
     * Each article goes in at the same index, so the batch lands reversed: inserting [A, B] at 0
     * gives B, A, then the old items. Duplicate links are skipped.
     */
    public void insertItems(List<Article> data, int position) {
        for (Article article : data) {
            if (MainActivity.articleLinks.indexOf(article.link) < 0) {
                MainActivity.articleLinks.add(position, article.link);
                items.add(position, article);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Types: 0 full without image, 1 full with image, 7 compact without image, 5 compact with
        // image, 3 ad.
        int viewType = 0;
        // This branch covers the feeds without ads; adjustPosition returns the position unchanged
        // here.
        if (MainActivity.currentSection == R.id.bookmarks || MainActivity.currentSection == R.id.latest_news || MainActivity.compactView) {
            if (TextUtils.isEmpty(items.get(adjustPosition(position)).image))
                viewType = MainActivity.compactView ? 7 : 0;
            else
                viewType = MainActivity.compactView ? 5 : 1;
        } else {
            // Every ninth row (8, 17, ...) is an ad row, matching the count added in
            // getItemCount. compactView is always false in this branch, so only 0 or 1 can result
            // below.
            if (position > 0 && position % 9 == 8) {
                return 3;
            } else if (TextUtils.isEmpty(items.get(adjustPosition(position)).image))
                viewType = MainActivity.compactView ? 7 : 0;
            else
                viewType = MainActivity.compactView ? 5 : 1;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflate the custom layout
        View layout;
        // Night mode is read when a holder is created, so a recycled holder keeps the theme of the
        // layout it was built with.
        if (viewType == 1 || viewType == 5) {
            if (MainActivity.nightMode)
                layout = LayoutInflater.from(viewGroup.getContext()).inflate(viewType == 5 ? R.layout.news_line_compact_dark : R.layout.news_line_dark, viewGroup, false);
            else
                layout = LayoutInflater.from(viewGroup.getContext()).inflate(viewType == 5 ? R.layout.news_line_compact : R.layout.news_line, viewGroup, false);
            return new ArticleViewHolder(layout);
        } else if (viewType == 0 || viewType == 7) {
            if (MainActivity.nightMode)
                layout = LayoutInflater.from(viewGroup.getContext()).inflate(viewType == 7 ? R.layout.news_line_compact_no_image_dark : R.layout.news_line_no_image_dark, viewGroup, false);
            else
                layout = LayoutInflater.from(viewGroup.getContext()).inflate(viewType == 7 ? R.layout.news_line_compact_no_image : R.layout.news_line_no_image, viewGroup, false);
            return new ArticleViewHolder(layout);
        } else {
            // Any other type, in practice 3, gets an ad layout whose AdView is loaded once here.
            layout = LayoutInflater.from(viewGroup.getContext()).inflate(MainActivity.compactView ? R.layout.news_line_advert_compact : R.layout.news_line_advert, viewGroup, false);
            NewsUtils.loadAdView((AdView) layout.findViewById(R.id.adView));
            return new AdViewHolder(layout);
        }
    }

    /**
     * The placeholder drawable follows MainActivity.nightMode at the time of the call.
     */
    public void initImageOptions() {
        imageOptions = new RequestOptions()
                .centerCrop()
                .placeholder(MainActivity.nightMode ? R.drawable.no_image_dark : R.drawable.no_image)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(100);
    }


    /**
     * Rebuilds items and articleLinks together from the given list, without the duplicate check
     * used by the insert methods.
     */
    public void replaceItems(List<Article> items) {
        this.items.clear();
        MainActivity.articleLinks.clear();
        for (Article article : items) {
            MainActivity.articleLinks.add(article.link);
            this.items.add(article);
        }
    }

    /**
     * Also resets MainActivity.scrollTarget to -1.
     */
    public void clearItems() {
        this.items.clear();
        MainActivity.articleLinks.clear();
        MainActivity.scrollTarget = -1;
    }

    /**
     * Any holder that is not an ArticleViewHolder is cast to AdViewHolder; both kinds only clear
     * the item view's animation.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof ArticleViewHolder)
            ((ArticleViewHolder) holder).recycle();
        else
            ((AdViewHolder) holder).recycle();
    }

    /**
     * Returns the activity given to the constructor, used for intents, resources and FeedStore
     * lookups.
     */
    AppCompatActivity getActivity() {
        return activity;
    }

    /**
     * Holds the views of all four article layouts. findViewById gives null for any id a layout
     * lacks, and imageView is touched only for types 1 and 5.
     */
    public static final class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public TextView timeView;
        public TextView excerptView;
        public ImageView imageView;
        public ImageView bookmarkView;
        public ImageView readView;
        public View rootView;
        public View shareView;

        ArticleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            timeView = (TextView) itemView.findViewById(R.id.time);
            excerptView = (TextView) itemView.findViewById(R.id.excerpt);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            bookmarkView = (ImageView) itemView.findViewById(R.id.bookmark);
            readView = (ImageView) itemView.findViewById(R.id.read);
            rootView = itemView.findViewById(R.id.root);
            shareView = itemView.findViewById(R.id.share);
        }

        @Override
        public void onClick(View view) {

        }

        public void recycle() {
            itemView.clearAnimation();
        }
    }

    /**
     * Keeps the AdView found in the ad layouts; the ad request itself is made in
     * onCreateViewHolder.
     */
    public static final class AdViewHolder extends RecyclerView.ViewHolder {
        public AdView adView;

        AdViewHolder(View itemView) {
            super(itemView);
            adView = (AdView) itemView.findViewById(R.id.adView);
        }

        protected void recycle() {
            itemView.clearAnimation();
        }
    }

}
