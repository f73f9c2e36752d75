/*
 * Clears every notification this app has posted whenever any broadcast arrives, including the
 * "dismiss" intent sent when the sync notification is deleted.
 */
package com.sollevo.dailiesng.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

public class SyncNotificationClearReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
	NotificationManagerCompat.from(context.getApplicationContext())
		.cancelAll();
    }

}
