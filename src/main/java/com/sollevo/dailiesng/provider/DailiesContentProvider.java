/*
 * Supplies no data of its own: every query, insert, update, delete and type lookup returns null or
 * zero, and onCreate reports success. The static helpers build one content URI for each sync
 * outcome (resolved, failed, failed for all, update count). SyncAdapter passes these URIs to
 * notifyChange so that registered observers learn how a sync ended.
 */
package com.sollevo.dailiesng.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Empty content provider; its URIs are used to signal sync results
 */
public class DailiesContentProvider extends ContentProvider {

	public static Uri resolveUri() {
		return buildUri("com.sollevo.dailiesng.sync.resolve");
	}

	static Uri buildUri(String auth) {
		return new Uri.Builder().authority(auth).scheme(ContentResolver.SCHEME_CONTENT).build();
	}

	public static Uri failedUri() {
		return buildUri("com.sollevo.dailiesng.sync.failed");
	}

	public static Uri failedAllUri() {
		return buildUri("com.sollevo.dailiesng.sync.failedall");
	}

	public static Uri updateCountUri() {
		return buildUri("com.sollevo.dailiesng.sync.updatecount");
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

}
