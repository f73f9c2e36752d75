package com.sollevo.dailiesng.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Sync service for the sync framework */
public class SyncService extends Service {
    // Object to use as a thread-safe lock
    private static final Object syncLock = new Object();

    // Shared sync adapter instance
    private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
	// The adapter is static and shared, so the lock keeps two service instances from each building
	// one.
	synchronized (syncLock) {
	    if (syncAdapter == null) {
		syncAdapter = new SyncAdapter(getApplicationContext(), true);
	    }
	}
    }

    // Return an IBinder for the sync adapter to Android, so that it can
    // run your sync adapter.
    @Override
    public IBinder onBind(Intent intent) {
	// Relies on onCreate having set the shared adapter before binding.
	return syncAdapter.getSyncAdapterBinder();
    }
}
