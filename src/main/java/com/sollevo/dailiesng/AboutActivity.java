/*
 * Shows an about screen whose version label is hard-coded in the view, and closes on any tap of
 * the parent view. The app-open flag in Preferences is set true in onCreate and onResume and false
 * in onPause.
 */
package com.sollevo.dailiesng;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.sollevo.dailiesng.database.Preferences;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener
{

	Preferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		settings = new Preferences(this);
		settings.setAppOpen(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.app_version)).setText("1.0.15");
		findViewById(R.id.parent).setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		// Set again on every resume because onPause clears it whenever this screen leaves the
		// foreground.
		settings.setAppOpen(true);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		settings.setAppOpen(false);
		super.onPause();
	}

	@Override
	public void onClick(View v)
	{
		finish();
	}
}
