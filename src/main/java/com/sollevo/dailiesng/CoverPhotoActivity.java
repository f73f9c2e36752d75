/*
 * Displays one image file in a zoomable view and lets the user save it into an external-storage
 * folder named after the app, or share it. The path arrives in the "cover_photo_parcel" extra or
 * saved state. The activity treats that file as temporary and deletes it on back and on destroy.
 * Save and share both write out the bitmap currently shown, through NewsUtils.saveBitmapToFile, so
 * both do nothing until the image callback has set a bitmap.
 */
package com.sollevo.dailiesng;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.RequestOptions;
import com.sollevo.dailiesng.database.NewsUtils;
import com.sollevo.dailiesng.database.Preferences;
import com.sollevo.dailiesng.widgets.ZoomableImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CoverPhotoActivity extends AppCompatActivity
{

	ZoomableImageView coverImageView;
	String coverPhotoPath;

	Preferences settings;

	@Override
	public void onBackPressed() {
		// Result is RESULT_OK when a path was known and RESULT_CANCELED otherwise; the
		// file is deleted on leaving in either case.
		setResult(coverPhotoPath==null?RESULT_CANCELED:RESULT_OK);
		if (coverPhotoPath!=null) {
			File file = new File(coverPhotoPath);
			if (file.exists())
				file.delete();
		}
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		settings = new Preferences(this);
		settings.setAppOpen(true);
		setContentView(R.layout.activity_cover_photo);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		NewsUtils.enableLayoutNoLimits(this);
		((TextView) findViewById(R.id.app_bar_scrim)).setHeight(NewsUtils.getStatusBarHeight(this));
		NewsUtils.resizeAppBar(this, R.id.app_bar);

		// In night mode the window brightness is forced down to 5% while this screen is shown.
		if (settings.isNightMode()) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = 0.05f;
			getWindow().setAttributes(lp);
		}

		// The request uses code 100 and is not awaited: loading continues while the permission
		// prompt is up.
		if (!NewsUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			NewsUtils.requestStoragePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.app_name)+" needs permission to access your storage devices.", 100);

		// Saved state takes priority over the intent; both use the same "cover_photo_parcel" key.
		if (savedInstanceState!=null && coverPhotoPath==null)
			coverPhotoPath = savedInstanceState.getString("cover_photo_parcel");
		if (coverPhotoPath==null)
			coverPhotoPath = getIntent().getStringExtra("cover_photo_parcel");

		// Without a path there is nothing to show, so the screen leaves at once; the return stops
		// the image lookup and loading below from running with a null path.
		if (coverPhotoPath==null) {
			Toast.makeText(this, "Something went wrong.", Toast.LENGTH_SHORT).show();
			onBackPressed();
			return;
		}

		coverImageView = (ZoomableImageView) findViewById(R.id.image);

		// The callback puts the delivered bitmap on the view with setImageBitmap, which wraps it
		// in a BitmapDrawable; the casts in onOptionsItemSelected depend on that.
		com.bumptech.glide.request.target.SimpleTarget<Bitmap> target = new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> animation) {
				coverImageView.setImageBitmap(bitmap);
			}
		};

		Glide.with(this)
				.asBitmap()
				.load(coverPhotoPath)
				.apply(new RequestOptions()
						.placeholder(android.R.drawable.progress_indeterminate_horizontal)
						.diskCacheStrategy(DiskCacheStrategy.ALL))
				.into(target);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cover_photo, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Second cleanup point for the temporary file, covering exits that do not go through
		// onBackPressed.
		if (coverPhotoPath!=null) {
			File file = new File(coverPhotoPath);
			if (file!=null && file.exists())
				file.delete();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id==R.id.action_save) {
			// A 14-digit timestamp to the second plus ".jpg", so two saves within the same second
			// produce the same target name.
			final String fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(System.currentTimeMillis())+".jpg";
			String savedImagePath = null;
			if (coverImageView.getDrawable()!=null) {
				Bitmap image = ((BitmapDrawable)coverImageView.getDrawable()).getBitmap();
				// The bitmap is first written under a fixed name and then moved into place, so the
				// final name comes only from the rename below.
				savedImagePath = NewsUtils.saveBitmapToFile(this, image, "00_____00.png");
				if (savedImagePath!=null) {
					File imgFile = new File(savedImagePath);
					File renamedFile = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name)+ "/" + fileName);
					// The target is <external storage>/<app_name>/<timestamp>.jpg; only on a
					// successful rename is the file handed to the media scanner and its path
					// shown, otherwise the toast reads "Something went wrong.".
					boolean success = imgFile.renameTo(renamedFile);
					String message = "Something went wrong.";
					if (success) {
						NewsUtils.scanMediaFile(this, renamedFile.getAbsolutePath());
						message="Saved to "+renamedFile.getAbsolutePath();
					}
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (id==R.id.action_share)
		{

			// Returns false without sharing while no image has been loaded yet.
			if (coverImageView.getDrawable() == null) return false;
			Bitmap image = ((BitmapDrawable) coverImageView.getDrawable()).getBitmap();
			String shareImagePath = NewsUtils.saveBitmapToFile(this, image, "00_____00.png");

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			// The chooser is started only when writing the file succeeded; otherwise the share
			// item silently does nothing.
			if (shareImagePath != null)
			{
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shareImagePath)));
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_with)));
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		settings.setAppOpen(true);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		settings.setAppOpen(false);
		super.onPause();
	}
}
