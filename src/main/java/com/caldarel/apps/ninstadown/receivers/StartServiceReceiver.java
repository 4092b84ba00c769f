/*
 * Starts ClipboardService on every broadcast it gets and ignores the intent's contents; the tests
 * send it through IntentActivity's repeating alarm.
 */
package com.caldarel.apps.ninstadown.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldarel.apps.ninstadown.services.ClipboardService;

/**
 * Receives IntentActivity's repeating alarm and starts the clipboard watcher.
 */
public class StartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, ClipboardService.class));
    }
}
