/*
 * Checks that AppConfiguration keeps its values in storage rather than in the instance: each fresh
 * instance on the same Context reads what an earlier one wrote. Keys never written give defaults
 * that depend on the key, and the login pair round-trips. The plain default SharedPreferences see
 * the same string values.
 */
package at.g4g.shakeit.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import at.g4g.shakeit.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesPutAreReadBackUnderTheirKey() {
        new AppConfiguration(context).put("latitude", 48.2f);
        new AppConfiguration(context).put("registered", "true");
        AppConfiguration config = new AppConfiguration(context);
        assertEquals(Float.valueOf(48.2f), config.getFloat("latitude"));
        assertEquals("true", config.getString("registered"));
        // the settings screen and the tutorial flags read the same default preferences
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(context).getString("registered", null));
    }

    @Test
    public void unwrittenKeysReadTheirDefaults() {
        AppConfiguration config = new AppConfiguration(context);
        // This default is kept as a string, so it is parsed to compare with 65536.
        assertEquals(65536L, Long.parseLong(config.getString("upload_chunksize")));
        assertEquals(Integer.valueOf(26), config.getInteger("messages_load_count"));
        assertEquals(Long.valueOf(10L), config.getLong("moments_reload_count"));
        assertEquals(Long.valueOf(0L), config.getLong("requests_last_viewed"));
        assertFalse(config.getBoolean("show_hidden_chats"));
        // Unlike the other keys, app_last_used has no default and reads as null rather than 0.
        assertNull(config.getLong("app_last_used"));
    }

    @Test
    public void ownIdPairIsStoredAndReadAsLoginPair() {
        // Before any setLoginPair the pair is null, not a pair of zeros.
        assertNull(new AppConfiguration(context).getLoginPair());
        new AppConfiguration(context).setLoginPair(new Pair<Long, Integer>(4711L, 3));
        AppConfiguration config = new AppConfiguration(context);
        assertEquals(new Pair<Long, Integer>(4711L, 3), config.getLoginPair());
        // getIds exposes the pair's first value as its id.
        assertEquals(Long.valueOf(4711L), config.getIds().getId());
    }
}
