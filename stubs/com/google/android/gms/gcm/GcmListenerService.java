// Stand-in for Google Play services (com.google.android.gms), which need the Play services app;
// written for this project, not the library. No push service delivers here: an intent started
// at the service (a run or test sends the push payload as its extras, "from" as the sender) has
// its data Bundle passed to onMessageReceived on a worker thread, as the library does.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle data = intent != null && intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        final String from = data.getString("from");
        data.remove("from");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(from, data);
                } finally {
                    stopSelf(startId);
                }
            }
        }, "GcmListenerService").start();
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) { }

    public void onDeletedMessages() { }
}
