// Stand-in for the forwarding service of Firebase's Unity SDK (not served): no game runs here to take the message,
// so it logs the message id and data of each forwarded intent, then stops itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageForwardingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
            Log.d("MessageForwardingService", "message " + intent.getStringExtra("google.message_id") + ": " + intent.getExtras());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
