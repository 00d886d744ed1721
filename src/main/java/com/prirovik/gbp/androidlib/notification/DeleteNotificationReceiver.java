/*
 * Logs a dismissed notification's ID extra through Debug, or 0 when the intent carries none.
 */
package com.prirovik.gbp.androidlib.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirovik.gbp.androidlib.Debug;

/**
 * Receives the delete intent of a dismissed notification.
 */
public class DeleteNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Debug.log("Notification dismissed, ID = " + intent.getIntExtra("ID", 0));
    }
}
