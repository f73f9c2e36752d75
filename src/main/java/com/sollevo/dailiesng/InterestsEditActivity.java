/*
 * Lets the user pick interest tags from a paged category list and stores the checked ones in
 * preferences. onCreate first shows the saved interests, all checked. It then fetches category
 * pages from FeedStore on a background task, and loads each further page when the scroll view
 * nears its bottom. loadingInProgress prevents overlapping requests, and page advances after every
 * load. Saving reads the checked positions back from the TagItemsView, writes them through
 * Preferences and finishes with RESULT_OK; back finishes with RESULT_CANCELED.
 */
package com.sollevo.dailiesng;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.sollevo.dailiesng.database.FeedStore;
import com.sollevo.dailiesng.database.IgnoreCaseList;
import com.sollevo.dailiesng.database.NewsUtils;
import com.sollevo.dailiesng.database.Preferences;
import com.sollevo.dailiesng.widgets.TagItemsView;

import java.util.ArrayList;
import java.util.List;

public class InterestsEditActivity extends AppCompatActivity implements ViewTreeObserver.OnScrollChangedListener,
		TagItemsView.OnItemStateChangedListener
{
	Preferences settings;
	IgnoreCaseList interests = new IgnoreCaseList();
	TagItemsView tagView;
	ProgressBar loadingBar;
	ProgressBar emptyBar;
	ScrollView scrollView;
	int lastIndex = -1;
	/**
	 * Next category page to request, starting at 1 and incremented after every completed load,
	 * even an empty one.
	 */
	int page = 1;
	/**
	 * True from onPreExecute until onPostExecute, so scroll events during a fetch do not start a
	 * second one.
	 */
	boolean loadingInProgress = false;

	/**
	 * Recolours a tag when it is toggled: checked tags get white text (darkDark at night),
	 * unchecked ones colorPrimary (darkText at night).
	 */
	@Override
	public void onItemStateChanged(View view, int position, boolean isChecked)
	{
		CheckedTextView tv = (CheckedTextView) view;
		if (isChecked) {
			tv.setTextColor(getResources().getColor(settings.isNightMode()?R.color.darkDark:R.color.white));
		} else {
			tv.setTextColor(getResources().getColor(settings.isNightMode()?R.color.darkText:R.color.colorPrimary));
		}
	}

	@SuppressLint("StaticFieldLeak")
	void loadNextPage()
	{
		new AsyncTask<Object, Void, Object>()
		{
			// Indexes within this page's items, not within the whole tag view, of categories
			// already among the saved interests; addItems shows those entries as checked.
			List<Integer> positions = new ArrayList<>();
			IgnoreCaseList items = new IgnoreCaseList();

			@Override
			protected Object doInBackground(Object[] objects)
			{
				items = FeedStore.getInstance(InterestsEditActivity.this).getCategories(page);
				if (!items.isEmpty()) {
					for (int i = 0; i< items.size(); i++) {
						if (interests.contains(items.get(i))) positions.add(i);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object object)
			{
				// A non-empty page keeps the loading bar visible because more may follow; an empty
				// page hides it as the end of the list.
				if (!items.isEmpty()) {
					tagView.addItems(items, positions);
					loadingBar.setVisibility(View.VISIBLE);
				} else loadingBar.setVisibility(View.GONE);
				emptyBar.setVisibility(View.GONE);
				page++;
				loadingInProgress = false;
			}

			@Override
			protected void onPreExecute()
			{
				// Runs on the UI thread before the fetch, so the flag is set before any further
				// scroll callback can check it.
				loadingInProgress = true;
			}
		}.execute();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		settings = new Preferences(this);
		super.onCreate(savedInstanceState);
		setContentView(settings.isNightMode()?R.layout.activity_interests_edit_dark:R.layout.activity_interests_edit);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		NewsUtils.setStatusBarColor(
				getWindow(),
				!settings.isNightMode()?getResources().getString(R.color.colorPrimary):getResources().getString(R.color.dark)
		);

		// Replaces the empty list created at field initialisation, so later pages can mark
		// already-chosen categories.
		interests = settings.getInterests();

		if (interests.size()>0)
			setTitle(getString(R.string.edit_interests));

		tagView = (TagItemsView) findViewById(R.id.tag_view);
		loadingBar = (ProgressBar) findViewById(R.id.loading);
		emptyBar = (ProgressBar) findViewById(R.id.empty);
		scrollView = (ScrollView) findViewById(R.id.scroll);

		tagView.setItemView(settings.isNightMode()?R.layout.interest_item_dark:R.layout.interest_item);
		tagView.setOnItemStateChangedListener(this);

		scrollView.getViewTreeObserver().addOnScrollChangedListener(this);

		// Saved interests come first with every position checked; for 3 interests the positions
		// are 0, 1, 2.
		if (interests.size()>0) {
			List<Integer> checkedPositions = new ArrayList<>();
			for (int i=0;i<interests.size();i++)
				checkedPositions.add(i);
			tagView.addItems(interests, checkedPositions);
			emptyBar.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
		}

		// Fewer than 30 tags may not fill the screen enough to scroll, so the first page is
		// fetched right away; otherwise fetching waits for scrolling.
		if (tagView.getItemsCount()<30) loadNextPage();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_personalize, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id==R.id.save)
			new AsyncTask<Object, Void, Object>() {

				ProgressDialog dialog;

				@Override
				protected Object doInBackground(Object[] objects)
				{
					// Checked positions index into getItems(), so the selected names come from the
					// view's own list, in position order.
					List<Integer> checkedPositions = tagView.getCheckedItems();
					IgnoreCaseList interestsSelected = new IgnoreCaseList();
					IgnoreCaseList items = tagView.getItems();
					for (Integer i : checkedPositions) {
						interestsSelected.add(items.get(i));
					}
					settings.setInterests(interestsSelected);
					return null;
				}

				@Override
				protected void onPostExecute(Object o)
				{
					// Finishing only after the background write keeps the result
					// from arriving before the interests are stored.
					dialog.dismiss();
					setResult(RESULT_OK);
					finish();
				}

				@Override
				protected void onPreExecute()
				{
					dialog = ProgressDialog.show(InterestsEditActivity.this, null, getString(R.string.saving_interests));
				}
			}.execute();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScrollChanged()
	{
		// Load the next page once the content's bottom is within 50px of the visible area
		if (!loadingInProgress && scrollView!=null && (scrollView.getChildAt(0).getBottom()-50<=scrollView.getHeight()+scrollView.getScrollY())) {
			loadingBar.setVisibility(View.VISIBLE);
			loadNextPage();
		}
	}
}
