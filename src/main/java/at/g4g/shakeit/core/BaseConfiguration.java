package at.g4g.shakeit.core;

import android.content.SharedPreferences;

import at.g4g.shakeit.util.Pair;

import java.util.Map;

/**
 * Typed settings over SharedPreferences. A key that was never written reads as its default, or
 * null when it has none; getBoolean(key, defaultValue) reads the given default instead. Reading
 * a key as another type than it was written with throws ClassCastException.
 */
public abstract class BaseConfiguration {

	private static final String LOGIN_USER_ID = "login_user_id";
	private static final String LOGIN_USER_SITE_ID = "login_user_site_id";

	protected final SharedPreferences preferences;
	private final Map<String, ?> defaults;

	protected BaseConfiguration(SharedPreferences preferences, Map<String, ?> defaults) {
		this.preferences = preferences;
		this.defaults = defaults;
	}

	public Object getValue(String key) {
		return preferences.contains(key) ? preferences.getAll().get(key) : defaults.get(key);
	}

	public String getString(String key) {
		return (String) getValue(key);
	}

	public Boolean getBoolean(String key) {
		return (Boolean) getValue(key);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public Integer getInteger(String key) {
		return (Integer) getValue(key);
	}

	public Long getLong(String key) {
		return (Long) getValue(key);
	}

	public Float getFloat(String key) {
		return (Float) getValue(key);
	}

	public void put(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public void put(String key, Boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	public void put(String key, Integer value) {
		preferences.edit().putInt(key, value).apply();
	}

	public void put(String key, Long value) {
		preferences.edit().putLong(key, value).apply();
	}

	public void put(String key, Float value) {
		preferences.edit().putFloat(key, value).apply();
	}

	/**
	 * The own user's id and site id, as login and account creation stored them; null before that.
	 */
	public Pair<Long, Integer> getLoginPair() {
		if (!preferences.contains(LOGIN_USER_ID)) {
			return null;
		}
		return new Pair<Long, Integer>(preferences.getLong(LOGIN_USER_ID, 0L), preferences.getInt(LOGIN_USER_SITE_ID, 0));
	}

	public void setLoginPair(Pair<Long, Integer> loginPair) {
		preferences.edit().putLong(LOGIN_USER_ID, loginPair.first).putInt(LOGIN_USER_SITE_ID, loginPair.second).apply();
	}
}
