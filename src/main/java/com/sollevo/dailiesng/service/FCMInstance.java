/*
 * Logs the new Firebase instance ID token at debug level each time it is refreshed; this code
 * neither stores nor sends the token.
 */
package com.sollevo.dailiesng.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstance extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d("DailiesFCMInstance", "Refreshed token: " + refreshedToken);
	}

}
