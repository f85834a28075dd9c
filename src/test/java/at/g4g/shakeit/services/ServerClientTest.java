/*
 * Runs ServerClient against a StubServer started fresh for each test in the same JVM, so every
 * call crosses a real HTTP connection on loopback. Each test first registers accounts through
 * register, which reads the SMS code back out of the server's log, then drives logins, messages,
 * chunked file upload and download, or concurrent shakes, and checks what the other account sees.
 * The server's log stream is the only channel for the authentication code.
 */
package at.g4g.shakeit.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.Preferences;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Checkin;
import at.g4g.shakeit.model.IdPair;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** ServerClient against the stand-in server, both in this JVM, on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

    /** The settings of one more user on the same device. */
    static class UserSettings extends BaseConfiguration implements Preferences {
        UserSettings(String name) {
            // Each name opens its own SharedPreferences file in private mode (0), so several
            // accounts can coexist in one test without overwriting each other's username, password
            // or login pair.
            super(RuntimeEnvironment.getApplication().getSharedPreferences(name, 0), new HashMap<String, Object>());
        }
        public IIdPair getIds() { return null; }
        public boolean isSyncRunning() { return false; }
        public void setSyncRunning(boolean running) { }
    }

    /**
     * The server prints into this buffer, and smsCode searches it, so the SMS codes are available
     * as soon as startAccountCreation returns.
     */
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    StubServer server;

    @Before
    public void start() throws Exception {
        // Port 0 leaves the choice of port to the server; server.port() reports the port actually
        // bound, and register builds the hostname from it.
        server = new StubServer(0, new PrintStream(log, true));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Creates an account the way the app does: the code comes from the server's SMS log. */
    ServerClient register(Preferences settings, String phone) {
        settings.put("server_hostname", "127.0.0.1:" + server.port());
        // Every client built here reads its host, username and password from settings, so those
        // keys must be set before the calls that need them.
        ServerClient client = new ServerClient(settings, null, 1, RuntimeEnvironment.getApplication());
        assertTrue(client.startAccountCreation(null, null, phone, "token"));
        // credentials.first is stored as the password and credentials.second as the username, so
        // later calls on the same client authenticate as the new account.
        Pair<String, String> credentials = client.attemptAccountCreation(smsCode(phone), "User " + phone, 1, " ", new Date(0), phone, "en");
        settings.put("password", credentials.first);
        settings.put("username", credentials.second);
        return client;
    }

    String smsCode(String phone) {
        // Pattern.quote keeps the '+' of the phone number literal; (\d+) captures only the digits
        // of the code.
        Matcher m = Pattern.compile("SMS to " + Pattern.quote(phone) + ": authentication code (\\d+)").matcher(log.toString());
        String code = null;
        // The loop keeps the last match, so if several codes were sent to the same number the
        // newest wins; with no match the result is null.
        while (m.find())
            code = m.group(1);
        return code;
    }

    @Test
    public void accountCreatedWithTheSmsCodeLogsInAndStoresTheOwnIdPair() {
        AppConfiguration settings = new AppConfiguration(RuntimeEnvironment.getApplication());
        ServerClient client = register(settings, "+43660111");
        Pair<Long, Integer> created = settings.getLoginPair();
        // Zeroing the stored pair means the assertion below only passes if login writes the
        // account's ids back.
        settings.setLoginPair(new Pair<Long, Integer>(0L, 0));

        assertTrue(client.login());
        assertEquals(created, settings.getLoginPair());
        assertEquals("User +43660111", client.fetchUser(created.first, created.second).getUsername());
    }

    @Test
    public void wrongPasswordAndUnknownCodeAreRefused() {
        UserSettings settings = new UserSettings("a");
        ServerClient client = register(settings, "+43660222");
        // The username is still correct, so the refusal can only come from the password.
        settings.put("password", "wrong");
        assertFalse(client.login());

        assertTrue(client.startAccountCreation(null, null, "+43660333", "token"));
        try {
            // The code contains a letter, so it cannot match any digit-only code from the log, and
            // the client must throw IllegalStateException rather than return credentials.
            client.attemptAccountCreation("00000x", "x", 1, " ", new Date(0), "+43660333", "en");
            fail("an unknown code created an account");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void messageAndChunkedFileReachTheOtherUser() throws Exception {
        UserSettings a = new UserSettings("a"), b = new UserSettings("b");
        ServerClient alice = register(a, "+43660444"), bob = register(b, "+43660555");
        Pair<Long, Integer> idA = a.getLoginPair(), idB = b.getLoginPair();

        Message sent = new Message(new IdPair(idA.first, idA.second), new IdPair(idB.first, idB.second), 0, "hello".getBytes("UTF-8"), 0, false);
        assertTrue(alice.sendMessage(new Chat(0, idB.first, idB.second), sent).isSuccess());
        ArrayList<Message> received = bob.fetchMessages(new Chat(0, idA.first, idA.second), null, null);
        assertEquals(1, received.size());
        assertEquals(sent.getMessageId(), received.get(0).getMessageId());
        assertEquals(sent.getMessageSiteId(), received.get(0).getMessageSiteId());
        assertEquals(idA.first, received.get(0).getSenderId());
        assertArrayEquals("hello".getBytes("UTF-8"), received.get(0).getContent());

        byte[] data = new byte[2500];
        new Random(1).nextBytes(data);
        // 2500 bytes declared with chunk size 1000 and 3 chunks, the ceiling of 2500/1000.
        Pair<Long, Integer> file = alice.createFile("data.bin", data.length, 1000, 3, "application/octet-stream");
        for (int i = 0; i < 3; i++)
            assertEquals(Integer.valueOf(i + 1), alice.putPartOfFile(file.first, file.second, Arrays.copyOfRange(data, i * 1000, Math.min(data.length, i * 1000 + 1000))));
        FileInfo info = bob.fetchFileInfo(file.first, file.second);
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        // Chunks are fetched 1-based up to the count the server reports, and concatenating them
        // must rebuild the exact random bytes.
        for (int chunk = 1; chunk <= info.chunks; chunk++)
            downloaded.write(bob.fetchFilePart(file.first, file.second, chunk));
        assertArrayEquals(data, downloaded.toByteArray());
    }

    @Test
    public void usersShakingTogetherNearEachOtherAreMatchedOneFarAwayIsNot() throws Exception {
        // Shakes only pair if they arrive within 1.5 s of each other; a shake that finds no
        // partner in that time returns null.
        server.shakeWindowMillis = 1500;
        UserSettings a = new UserSettings("a"), b = new UserSettings("b"), c = new UserSettings("c");
        final ServerClient vienna1 = register(a, "+43660666"), vienna2 = register(b, "+43660777"), graz = register(c, "+43660888");
        // The two Vienna positions lie about 120 m apart, while Graz is well over 100 km away, so
        // only the first two are close enough to match.
        vienna1.updatePosition(48.2082, 16.3738);
        vienna2.updatePosition(48.2090, 16.3750);
        graz.updatePosition(47.0707, 15.4395);

        ExecutorService pool = Executors.newCachedThreadPool();
        Future<Checkin> far = pool.submit(() -> graz.sendShake("ud"));
        Future<Checkin> first = pool.submit(() -> vienna1.sendShake("ud"));
        // Graz and vienna1 are already waiting on their shakes when vienna2 arrives 200 ms later,
        // well inside the window.
        Thread.sleep(200);
        Checkin second = vienna2.sendShake("ud");

        // Each Vienna client receives the other's user id in its Checkin, while the far shake
        // times out with no match.
        assertEquals(a.getLoginPair().first.longValue(), second.getUserId());
        assertEquals(b.getLoginPair().first.longValue(), first.get().getUserId());
        assertNull(far.get());
        pool.shutdown();
    }
}
