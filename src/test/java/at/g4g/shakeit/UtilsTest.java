/*
 * Checks helpers in Utils and the message store that ServiceLocator hands out, under Robolectric.
 * After each test the ShakeItDatabase singleton is closed and its static instance field is cleared
 * by reflection. The message-store test starts its own StubServer and registers through
 * ServerClient, taking the SMS code from the server log with a regex. It stores the returned
 * credentials in Preferences, saves one message through the store, and reads it back from the
 * database by chat.
 */
package at.g4g.shakeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;

import at.g4g.shakeit.core.TypedWriter;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.interfaces.classes.Preferences;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.services.ServerClient;
import at.g4g.shakeit.services.ServiceLocator;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** The rules of Utils and ServiceLocator that the screens and services build on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() throws Exception {
        // the helper is a process-wide singleton; the next test gets a fresh database file
        ShakeItDatabase.getInstance(context).close();
        // This depends on the singleton being held in a static field named "instance". Because the
        // field is static, set takes null as its target.
        Field instance = ShakeItDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void serviceIntentCarriesTaskIdAndExtrasToShakeItService() {
        Bundle extras = new Bundle();
        extras.putString("phoneNumber", "+436641234567");
        // Task id 45 travels as the int extra "taskId", next to the caller's own extras.
        Intent intent = Utils.createServiceIntent(context, 45, extras);
        // A non-null resolve shows that the intent's component is a service declared in the
        // manifest.
        assertNotNull(context.getPackageManager().resolveService(intent, 0));
        assertEquals("at.g4g.shakeit.services.ShakeItService", intent.getComponent().getClassName());
        assertEquals(45, intent.getIntExtra("taskId", -1));
        assertEquals("+436641234567", intent.getStringExtra("phoneNumber"));
        // With null extras the intent is still built, and it still carries its task id.
        assertEquals(49, Utils.createServiceIntent(context, 49, null).getIntExtra("taskId", -1));
    }

    @Test
    public void serverClockSecondsAreThoseTypedWriterWrites() {
        TypedWriter writer = new TypedWriter();
        writer.writeDate(new Date(1500000000123L), 8);
        // 2 bytes version, 4 bytes length, then the 8 bytes of the date
        long seconds = ByteBuffer.wrap(writer.toBytes(), 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        // The date is written as whole seconds, so the 123 ms part is lost. Converting back gives
        // 1500000000000, not 1500000000123.
        assertEquals(1500000000000L, Utils.offsetMillisFrom2014(seconds));
        // Despite its name, this assertion requires a value in epoch milliseconds, within one
        // second of the system clock.
        assertTrue(Math.abs(Utils.getMillisSince2014() - System.currentTimeMillis()) < 1000);
    }

    @Test
    public void localNumberGetsE164FormInTheSelectedCountry() {
        // The activity is only constructed, not set up, because formatting reads nothing from it
        // but countryId.
        TelephoneVerificationActivity activity = Robolectric.buildActivity(TelephoneVerificationActivity.class).get();
        activity.countryId = "AT";
        // In AT the leading 0 of "0664" is dropped and +43 is prefixed; in DE "030" becomes +4930
        // in the same way.
        assertEquals("+436641234567", Utils.formatPhoneNumberE164("0664 1234567", activity));
        activity.countryId = "DE";
        assertEquals("+49301234567", Utils.formatPhoneNumberE164("030 1234567", activity));
        // Text that does not parse as a number gives null, not an exception.
        assertNull(Utils.formatPhoneNumberE164("no number", activity));
    }

    @Test
    public void messageStoredThroughTheMessageStoreIsFoundAgain() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StubServer server = new StubServer(0, new PrintStream(log, true));
        try {
            // an account on the stand-in server, as the registration makes it
            Preferences settings = ServiceLocator.getPreferences(context);
            // The hostname is set before ServerClient.from, so the client is built against this
            // server's port.
            settings.put("server_hostname", "127.0.0.1:" + server.port());
            ServerClient client = ServerClient.from(context);
            assertTrue(client.startAccountCreation(null, null, "+43660777", "token"));
            Matcher code = Pattern.compile("authentication code (\\d+)").matcher(log.toString());
            assertTrue(code.find());
            // The returned pair gives the password in first and the username in second, matching
            // the order of the two put calls below.
            Pair<String, String> credentials = client.attemptAccountCreation(code.group(1), "Me", 1, " ", new Date(0), "+43660777", "en");
            settings.put("password", credentials.first);
            settings.put("username", credentials.second);

            ArrayList<Message> messages = new ArrayList<Message>();
            // The message comes from user 42 on site 1. saveList files it under the one-to-one
            // chat with that user, which the next line looks up with type 0.
            messages.add(new Message(100L, 1, 42L, 1, 0, "hello".getBytes(StandardCharsets.UTF_8), new Date(1500000000000L), false));
            assertTrue(ServiceLocator.getMessageStore().saveList(context, messages));

            Chat chat = ShakeItDatabase.getInstance(context).findChatByTypeAndUser(42L, 1, 0);
            Cursor cursor = ShakeItDatabase.getInstance(context).getLatestChatMessages(chat.getId(), null);
            assertTrue(cursor.moveToFirst());
            // The content column holds the message bytes as Base64, so they are decoded before
            // comparing with the UTF-8 text.
            assertEquals("hello", new String(Base64.decode(cursor.getString(cursor.getColumnIndex("content")), Base64.DEFAULT), StandardCharsets.UTF_8));
            cursor.close();
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop();
        }
    }
}
