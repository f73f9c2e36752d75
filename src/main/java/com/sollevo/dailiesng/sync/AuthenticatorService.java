package com.sollevo.dailiesng.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    // Instance field that stores the authenticator object
    private SyncAuthenticator authenticator;

    @Override
    public void onCreate() {
	// The authenticator is created once per service instance, so every bind hands out the same
	// binder.
	super.onCreate();
	// Create a new authenticator object
	authenticator = new SyncAuthenticator(this);
    }

    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
	// Relies on onCreate having run first; the system calls it before any bind.
	return authenticator.getIBinder();
    }
}
