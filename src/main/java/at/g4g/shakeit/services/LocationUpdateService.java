/*
 * Schedules a repeating wakeup alarm that broadcasts to LocationUpdateBroadcastReceiver for as
 * long as this service exists. onCreate stores the alarm's PendingIntent in alarmIntent so that
 * onDestroy can cancel that same alarm.
 */
package at.g4g.shakeit.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class LocationUpdateService extends Service {

	private final String logTag = getClass().getName();
	PendingIntent alarmIntent = null;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

		final Intent intent = new Intent(this, LocationUpdateBroadcastReceiver.class);
		// Request code 500 identifies this PendingIntent, and the cancel in onDestroy matches on
		// it.
		alarmIntent = PendingIntent.getBroadcast(this, 500, intent, 0);

		// The first alarm fires 5 s after creation (5 * 1000 ms), then every 10 * 60 * 1000 =
		// 600000 ms (10 minutes).
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (5 * 1000), 10 * 60 * 1000,
				alarmIntent);
		Log.d(logTag, "onCreate: scheduled repeating location updates");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		final AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		manager.cancel(alarmIntent);
		Log.d(logTag, "onDestroy: unscheduling location updates");
	}

}
