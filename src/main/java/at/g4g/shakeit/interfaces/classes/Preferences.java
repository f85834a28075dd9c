package at.g4g.shakeit.interfaces.classes;

import at.g4g.shakeit.util.Pair;

/**
 * Key-value settings together with an active flag and an id pair.
 */
public interface Preferences {
    Pair<Long, Integer> getIdPair();

    /**
     * Unlike getBooleanValue, this one takes a default and returns a primitive, so it never yields
     * null.
     */
    boolean getBoolean(String key, boolean defaultValue);
    
    void putInteger(String key, Integer value);

    void putLong(String key, Long value);

    void putBoolean(String key, Boolean value);

    void putString(String key, String value);

	String getString(String key);

	Boolean getBooleanValue(String key);

	Integer getInteger(String key);

	boolean isActive();

	IIdPair getIds();

	void setActive(boolean active);

	Float getFloat(String key);

	Long getLong(String key);
}
