package at.g4g.shakeit.util;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import at.g4g.shakeit.WakefulBroadcastReceiver;
import at.g4g.shakeit.services.SynchronisationService;

/**
 * Starts the Synchronisation Service when a broadcast is received.
 */
public class SynchroniseWakefulReceiver extends WakefulBroadcastReceiver {

	/* (non-Javadoc)
	 * @see at.g4g.shakeit.WakefulBroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The explicit intent always targets SynchronisationService, whatever broadcast arrived.
		Intent service = new Intent(context, SynchronisationService.class);

		// Copy the extras of the original intent.
		service.replaceExtras(intent);
		
		// elapsedRealtime counts from boot, including deep sleep, so it is not a wall-clock time.
		Log.i("SimpleWakefulReceiver",
				"Starting service @ " + SystemClock.elapsedRealtime());
		startWakefulService(context, service);		
	}
}
