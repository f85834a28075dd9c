package at.g4g.shakeit.interfaces.classes;

import at.g4g.shakeit.util.Pair;

/**
 * Key-value settings together with a sync-running flag and the own user's id pair.
 */
public interface Preferences {
    Pair<Long, Integer> getLoginPair();

    void setLoginPair(Pair<Long, Integer> loginPair);

    /**
     * Unlike getBoolean(String), this one takes a default and returns a primitive, so it never yields
     * null.
     */
    boolean getBoolean(String key, boolean defaultValue);
    
    void put(String key, Integer value);

    void put(String key, Long value);

    void put(String key, Boolean value);

    void put(String key, String value);

	String getString(String key);

	Boolean getBoolean(String key);

	Integer getInteger(String key);

	boolean isSyncRunning();

	IIdPair getIds();

	void setSyncRunning(boolean active);

	Float getFloat(String key);

	Long getLong(String key);
}
