/*
 * Listens for data-connection changes and, when the network type maps to 3G or 4G, starts a
 * service through an intent built by Utils. A nested broadcast receiver starts phone state
 * listening on each broadcast it receives.
 */
package at.g4g.shakeit.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;

import at.g4g.shakeit.util.Utils;

public class ShakeMePhoneStateListener extends PhoneStateListener {

    private Context context = null;

    public ShakeMePhoneStateListener() {
        super();
    }

    /**
     * Use this constructor for a listener that will see data-connection changes. The no-argument
     * one leaves context null, and onDataConnectionStateChanged uses context on 3G or 4G.
     */
    public ShakeMePhoneStateListener(Context context) {
        this();
        this.context = context;
    }

    public static class ShakeMePhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.startPhoneStateListening(context, 64);
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);

        // Restart the service once a 3G or 4G data connection is available
        switch (Utils.getNetworkGeneration(networkType)) {
            case "3G":
            case "4G":
                Intent resumeIntent = Utils.createServiceIntent(context, 49, null);
                context.startService(resumeIntent);
                break;
            default:
                break;
        }
    }
}
