/*
 * Reacts to an instance ID token refresh by fetching a new token for the sender id and scope held
 * in MainActivity. It then starts a service with the token in a Bundle under gcmtoken. onBind
 * returns a binder with no methods of its own.
 */
package at.g4g.shakeit.services;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import at.g4g.shakeit.AsyncTask;
import at.g4g.shakeit.MainActivity;
import at.g4g.shakeit.util.Utils;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

public class IdRefreshService extends InstanceIDListenerService {

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Empty subclass; bound clients get no access to the service through it.
     */
    public class LocalBinder extends Binder {
    }

    @Override
    public void onTokenRefresh() {
        final IdRefreshService service = this;

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                String gcmId = null;

                // An IOException is printed and the token stays null, so null is returned and put
                // into the Bundle.
                try {
                    InstanceID instanceId = InstanceID.getInstance(service);
                    gcmId = instanceId.getToken(MainActivity.gcmSenderId, MainActivity.gcmScope);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return gcmId;
            }

            @Override
            protected void onPostExecute(String gcmId) {
                Bundle data = new Bundle();

                data.putString("gcmtoken", gcmId);

                Intent intent = Utils.createServiceIntent(service, 2, data);

                service.startService(intent);

            }
        }.execute(null, null,null);

        super.onTokenRefresh();
    }
}
