package at.g4g.shakeit.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import at.g4g.shakeit.WakefulBroadcastReceiver;
import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;

/**
* Helper class that extends from WakefulBroadcastReceiver.
* On each broadcast it starts the LocationUpdateIntentService, unless updates are throttled.
*/
public class LocationUpdateBroadcastReceiver extends WakefulBroadcastReceiver {

    private final String tag = this.getClass().getName();

    /**
     * Static, so the count is shared by all receiver instances in the process and starts again at
     * 0 when the process restarts.
     */
    private static int receivedCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag, "onReceive");

        BaseConfiguration config = new AppConfiguration(context);
        // Only the exact string "true" counts as registered. A missing value or any other string
        // drops the broadcast.
        if (config.getString("registered") == null
                || !config.getString("registered").equals("true")) {
            // not registered yet, so don't queue up any location updates

            setResultCode(Activity.RESULT_OK);
            return;
        }

        // Counted after the registration check but before throttling, so broadcasts that are later
        // skipped still advance it.
        receivedCount++;

        // if the user hasn't been using the app in the last 5h,
        // we will not request any more periodic updates.
        Long appLastUsed = config.getLong("app_last_used");

        if( appLastUsed != null ) {
            long now = System.currentTimeMillis();

            // 18000000 ms is 5 h and 3600000 ms is 1 h. Between the two, only counts 3, 6, 9 and
            // so on pass. A last-use time in the future gives a negative difference and falls
            // through to a normal update.
            if ((now - appLastUsed) > 18000000L) {
                Log.d(tag, "onReceive: app was last used at " + appLastUsed + ", now it's " + now + " - not sending any location updates anymore.");
                setResultCode(Activity.RESULT_OK);
                return;
            } else if ((now - appLastUsed) > 3600000L) {
                // inactive for more than an hour: skip two thirds of the updates

                if ((receivedCount % 3) != 0) {
                    Log.d(tag, "onReceive: app was last used at " + appLastUsed + ", now it's " + now + " - skipping this update due to INACTIVE_INTERVAL");
                    setResultCode(Activity.RESULT_OK);
                    return;
                } else {
                    Log.d(tag, "onReceive: app was last used at " + appLastUsed + ", now it's " + now + " - letting this update through due to INACTIVE_INTERVAL");
                }
            } else {
                Log.d(tag, "onReceive: app was last used at " + appLastUsed + ", now it's " + now + " - performing a normal update" + String.valueOf(receivedCount) + "  " + String.valueOf(receivedCount % 3600000));
            }
        } else {
            Log.d(tag, "onReceive: app was never used before - performing a normal update");
        }

        // The incoming intent itself is redirected to the service, so its extras go along with it.
        ComponentName comp = new ComponentName(context.getPackageName(),
                LocationUpdateIntentService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        Intent serviceIntent = intent.setComponent(comp);
        startWakefulService(context, serviceIntent);
        // Every path ends with RESULT_OK, including dropped broadcasts.
        setResultCode(Activity.RESULT_OK);
    }
}
