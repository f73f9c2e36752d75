/*
 * Downloads the news feeds, either all of them or one chosen feed, and parses each into the feed
 * store. When the app is open, it then signals the result through the provider's URIs; when the
 * app is closed, it posts a notification for the newest unseen article that has an image.
 * onPerformSync posts work to a handler, which resets the shared counters and starts one
 * asynchronous request per feed through fetchFeed. Each callback raises completedCount, and only
 * the callback that brings it level with requestCount decides what to report. FeedNotificationTask
 * loads the article image in the background and then builds the notification.
 */
package com.sollevo.dailiesng.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.koushikdutta.ion.Ion;
import com.sollevo.dailiesng.MainActivity;
import com.sollevo.dailiesng.R;
import com.sollevo.dailiesng.database.Article;
import com.sollevo.dailiesng.database.FeedLoader;
import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.database.NewsUtils;
import com.sollevo.dailiesng.database.Preferences;
import com.sollevo.dailiesng.provider.DailiesContentProvider;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private Preferences settings;
	private Handler handler;
	/**
	 * Number of callbacks the current sync waits for: the length of navIds, or 1 when a single
	 * feed id is requested.
	 */
	private int requestCount = 0;
	/**
	 * Counts both failed and successful callbacks, so a sync still reports even if some feeds
	 * fail.
	 */
	private int completedCount = 0;
	/**
	 * Running sum, over successful parses only, of the recent unseen items in each parsed feed.
	 */
	private int newItemCount = 0;

	SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		settings = new Preferences(context);
		// A no-argument Handler binds to the looper of the thread that constructs the adapter;
		// onPerformSync runs its work on that thread.
		handler = new Handler();
		// Sets the process-wide http.keepAlive property, so it affects every HTTP client in the
		// process that reads it, not only this adapter.
		System.setProperty("http.keepAlive", "false");
		ensureNotificationChannel();
	}

	/**
	 * On Android O and later, registers a channel whose id and name are both the app_name string;
	 * the notification builders use that same id, so the two must stay equal. Calling this again
	 * with the same id does not add a second channel.
	 */
	private void ensureNotificationChannel() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			CharSequence name = getContext().getString(R.string.app_name);
			CharSequence slogan = getContext().getString(R.string.app_slogan);
			NotificationChannel channel = new NotificationChannel(getContext().getString(R.string.app_name), name, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(slogan.toString());
			NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	/**
	 * Starts an asynchronous download of the feed URL stored for paper in
	 * NewsUtils.sourceFeedUrls, with a 10 second timeout and redirects followed, and returns
	 * before it completes. deleteOld runs immediately, not after the download finishes.
	 */
	private void fetchFeed(final int paper) {
		final String feedUrl = (String) NewsUtils.sourceFeedUrls.get(paper);
		Ion.with(getContext())
				.load(feedUrl)
				.setTimeout(10000)
				.followRedirect(true)
				.asString(Charset.forName("utf-8"))
				.setCallback(new com.koushikdutta.async.future.FutureCallback<String>() {
					@Override
					public void onCompleted(Exception error, String result) {
						if (error != null) {
							completedCount++;
							// Report only once every request has finished
							if (completedCount == requestCount) {
								if (settings.isAppOpen()) {
									// A single requested feed that fails always reports failedUri.
									// With several feeds, failedAllUri is sent only when nothing
									// new arrived and the store holds no unread items. For
									// example, 0 new items with 5 unread still gives failedUri.
									if (requestCount == 1)
										getContext().getContentResolver()
												.notifyChange(DailiesContentProvider.failedUri(), null, false);
									else if (newItemCount == 0 && FeedStore
											.getInstance(getContext())
											.countUnread() == 0) {
										getContext().getContentResolver()
												.notifyChange(DailiesContentProvider.failedAllUri(), null, false);
									} else if (newItemCount == 0)
										getContext().getContentResolver()
												.notifyChange(DailiesContentProvider.failedUri(), null, false);
									else {
										// New items from the other feeds are reported as when the last request succeeds.
										getContext().getContentResolver()
												.notifyChange(DailiesContentProvider.updateCountUri(), null, false);
										getContext().getContentResolver()
												.notifyChange(DailiesContentProvider.resolveUri(), null, false);
									}
								} else if (newItemCount > 0) {
									// With the app closed, a failed last request still notifies if
									// earlier feeds brought new items.
									notifyLatest();
								}
							}
						} else {
							completedCount++;
							Log.v("DailiesSyncAdapter", "Result received from " + feedUrl);
							// Strip control characters other than line breaks and tabs before parsing
							String cleaned = result.replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]", "").trim();
							ByteArrayInputStream bais;
							try {
								// The buffer from encode may be longer than its content, so only
								// its content, up to the limit, is read.
								ByteBuffer encoded = Charset.forName("UTF-8").encode(cleaned);
								bais = new ByteArrayInputStream(encoded.array(), 0, encoded.limit());
							} catch (Exception e) {
								// Fallback encodes the whole string with getBytes, which returns
								// an array of exactly the encoded length.
								bais = new ByteArrayInputStream(cleaned.getBytes(Charset.forName("UTF-8")));
							}
							// Only a parse that returns true adds to the count;
							// countRecentUnseenByPaper decides what counts as new for this paper.
							if (FeedLoader.parseFeed(getContext(), bais, paper)) {
								int newCount = FeedStore.getInstance(getContext())
										.countRecentUnseenByPaper(paper);
								newItemCount += newCount;
							}
							// The branch that reports depends on whether the final callback to
							// arrive succeeded or failed; earlier results count only through
							// newItemCount.
							if (completedCount == requestCount) {
								if (settings.isAppOpen()) {
									// For example, with three feeds finishing and bringing 2, 0
									// and 1 new items, lastNewCount becomes 3.
									if (completedCount == requestCount && newItemCount >= 1) {
										MainActivity.lastNewCount = newItemCount;
									}
									// A successful final callback always sends both URIs, even
									// when no new items arrived.
									getContext().getContentResolver()
											.notifyChange(DailiesContentProvider.updateCountUri(), null, false);
									getContext().getContentResolver()
											.notifyChange(DailiesContentProvider.resolveUri(), null, false);
								} else if (newItemCount > 0) {
									notifyLatest();
								}
							}
						}
					}
				});
		try {
			FeedStore.getInstance(getContext())
					.deleteOld(settings);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the article image in the background at a requested size of 200 by 150, then posts
	 * notification id 35 if the app is still closed and notifications are enabled. onPreExecute
	 * sets context before doInBackground uses it.
	 */
	@SuppressLint("StaticFieldLeak")
	class FeedNotificationTask extends AsyncTask<Article, Void, Void> {
		Article item;
		Bitmap bitmap = null;
		Context context;

		@Override
		protected Void doInBackground(Article... params) {
			item = params[0];
			try {
				// With no image, or a load that fails and is only logged, bitmap stays null and
				// the notification keeps the launcher icon and big text style.
				if (!TextUtils.isEmpty(item.image)) {
					bitmap = Glide.with(context)
							.asBitmap()
							.load(item.image)
							.submit(200, 150)
							.get();
				}
			} catch (ExecutionException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

			// The app state is checked again here because the app may have been opened while the
			// image loaded.
			if (!settings.isAppOpen()) {
				Intent notificationIntent = new Intent(context, MainActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.putExtra("link", item.link);
				notificationIntent.setAction("show_feed");
				if (!settings.isAppOpen()) {
					// Request code 0 with FLAG_UPDATE_CURRENT makes each new notification
					// overwrite the extras of the earlier pending intent, so the link refers to
					// the latest article.
					PendingIntent pendingIntent = PendingIntent
							.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					Intent dismissIntent = new Intent(context, SyncNotificationClearReceiver.class);
					dismissIntent.setAction("dismiss");
					// Deleting the notification broadcasts "dismiss" to
					// SyncNotificationClearReceiver, which cancels all of this app's
					// notifications.
					PendingIntent deleteIntent =
							PendingIntent.getBroadcast(context, 0, dismissIntent, 0);
					Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

					NotificationCompat.Builder mBuilder;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.app_name));
						ensureNotificationChannel();
					} else {
						mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.app_name));
					}

					mBuilder.setSmallIcon(R.mipmap.ic_launcher)
							.setLargeIcon(icon)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.setContentTitle(item.title)
							.setContentText(item.description + "...")
							.setStyle(new NotificationCompat.BigTextStyle().bigText(item.description + "...")
									.setBigContentTitle(item.title))
							.setContentIntent(pendingIntent)
							.setAutoCancel(false)
							.setDeleteIntent(deleteIntent)
							.setTicker(item.title)
							.setTimeoutAfter(-1L)
							.setDefaults(NotificationCompat.DEFAULT_ALL)
							.setChannelId(getContext().getString(R.string.app_name))
							.setTimeoutAfter(60000L)
							.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
							.setCategory(NotificationCompat.CATEGORY_MESSAGE);
					mBuilder.setOngoing(true);

					// When an image loaded, the picture style replaces the big text style set
					// above, and the image becomes the large icon.
					if (bitmap != null) {
						mBuilder.setLargeIcon(bitmap);
						mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap)
								.bigLargeIcon(icon));
					}
					if (settings.isShowNotifications()) {
						// Both posts use id 35, so the second one, dismissible and
						// auto-cancelling, replaces the first, ongoing one.
						notificationManager.notify(35, mBuilder.build());
						mBuilder.setOngoing(false)
								.setAutoCancel(true);
						notificationManager.notify(35, mBuilder.build());
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			context = getContext();
			super.onPreExecute();
		}
	}

	/**
	 * Asks the store for the newest unseen article with an image; nothing is shown when there is
	 * none or the app is open.
	 */
	private void notifyLatest() {
		Article item = FeedStore.getInstance(getContext())
				.getLatestUnseenWithImage();
		if (item != null) {
			if (!settings.isAppOpen()) {
				new FeedNotificationTask().execute(item);
			}
		}
	}

	@Override
	public Context getContext() {
		return super.getContext();
	}

	@Override
	public void onPerformSync(Account account, final Bundle extras, String authority, ContentProviderClient provider,
	                          final SyncResult syncResult) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Counters are reset on the handler's thread, where the fetch callbacks update them,
				// before any fetch is posted, so callbacks from a previous sync must have finished.
				completedCount = 0;
				newItemCount = 0;
				// Defaults to every feed in navIds; it is narrowed to 1 below only for a single-id
				// request made while the app is open.
				requestCount = NewsUtils.navIds.length;
				// Extras are read only while the app is open; a closed app always fetches every
				// feed.
				if (settings.isAppOpen()) {
					if (extras != null && extras != Bundle.EMPTY) {
						// An id of -1, or no "id" key, asks for all feeds.
						if (extras.getInt("id", -1) != -1) {
							// Set before fetchFeed so the single callback sees a count of 1, for
							// example reporting failedUri on error.
							requestCount = 1;
							fetchFeed(extras.getInt("id"));
						} else {
							for (int id : NewsUtils.navIds) {
								fetchFeed(id);
							}
						}
					} else {
						for (int id : NewsUtils.navIds) {
							fetchFeed(id);
						}
					}
				} else {
					for (int id : NewsUtils.navIds) {
						fetchFeed(id);
					}
				}
			}
		});
	}

	@Override
	public void onSecurityException(Account account, Bundle extras, String authority, SyncResult syncResult) {
		super.onSecurityException(account, extras, authority, syncResult);
	}

	@Override
	public void onSyncCanceled() {
		super.onSyncCanceled();
	}

	@Override
	public void onSyncCanceled(Thread thread) {
		super.onSyncCanceled(thread);
	}
}
