package at.g4g.shakeit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * A receiver that starts a service under a partial wake lock. The service calls
 * completeWakefulIntent with the intent it got to release the lock; an unreleased lock times out
 * after one minute.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "at.g4g.shakeit.wakelockid";

	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();

	private static int nextId = 1;

	public static void startWakefulService(Context context, Intent intent) {
		synchronized (wakeLocks) {
			int id = nextId;
			nextId = nextId == Integer.MAX_VALUE ? 1 : nextId + 1;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			if (context.startService(intent) == null) {
				return;
			}
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ShakeIt:wakeful");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(60 * 1000);
			wakeLocks.put(id, wakeLock);
		}
	}

	public static void completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return;
		}
		synchronized (wakeLocks) {
			PowerManager.WakeLock wakeLock = wakeLocks.get(id);
			if (wakeLock != null) {
				wakeLock.release();
				wakeLocks.remove(id);
			}
		}
	}
}
