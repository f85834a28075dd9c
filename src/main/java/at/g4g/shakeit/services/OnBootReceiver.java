/*
 * Starts LocationUpdateService on any broadcast it receives; that service's onCreate then
 * schedules the repeating alarm.
 */
package at.g4g.shakeit.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {

	private final String logTag = getClass().getName();

	/**
	 * Starts LocationUpdateService at Device Boot-Up
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(logTag, "onReceive()");
		context.startService(new Intent(context, LocationUpdateService.class));
	}
}
