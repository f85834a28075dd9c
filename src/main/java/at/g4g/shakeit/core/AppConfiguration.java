package at.g4g.shakeit.core;

import android.content.Context;
import android.preference.PreferenceManager;

import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.Preferences;
import at.g4g.shakeit.model.IdPair;
import at.g4g.shakeit.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings, kept in the default SharedPreferences (where the settings screen and the
 * tutorial flags live too), with the defaults of the keys that are read before anything writes
 * them.
 */
public class AppConfiguration extends BaseConfiguration implements Preferences {

	private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();

	static {
		DEFAULTS.put("upload_chunksize", "65536");
		DEFAULTS.put("messages_load_count", 26);
		DEFAULTS.put("moments_reload_count", 10L);
		DEFAULTS.put("requests_last_viewed", 0L);
		DEFAULTS.put("show_hidden_chats", false);
		DEFAULTS.put("canUpdatePosition", false);
		DEFAULTS.put("updatePositionTime", 0L);
		// app_last_used has no default: its reader takes null as "not known" and keeps sending
		// location updates.
	}

	public AppConfiguration(Context context) {
		super(PreferenceManager.getDefaultSharedPreferences(context), DEFAULTS);
	}

	@Override
	public IIdPair getIds() {
		Pair<Long, Integer> loginPair = getLoginPair();
		return loginPair == null ? null : new IdPair(loginPair.first, loginPair.second);
	}

	@Override
	public boolean isSyncRunning() {
		return getBoolean("isSyncRunning", false);
	}

	@Override
	public void setSyncRunning(boolean syncRunning) {
		put("isSyncRunning", syncRunning);
	}
}
