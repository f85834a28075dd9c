/*
 * Drives ShakeItService tasks the way screens do, by building a service intent with a task id and
 * extras, then waiting on EventBus for the TaskResult whose count equals that id. The app's own
 * account A lives in AppConfiguration, and a second account B, with its own settings file and
 * ServerClient, plays the other user against a StubServer in the same JVM. Setup clears the
 * database singleton, starts the server, registers both accounts and subscribes this test to
 * EventBus; teardown unsubscribes and stops the server. Push notifications are fetched from the
 * server over HTTP and passed to GcmIntentService through deliver.
 */
package at.g4g.shakeit.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.Preferences;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;
import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * ShakeItService tasks started as the screens start them, against the stand-in server in this JVM:
 * the app's user is A, a second account B acts through its own ServerClient.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTasksTest {

    /** B's settings, kept apart from the app's. */
    static class OtherSettings extends BaseConfiguration implements Preferences {
        /**
         * Backed by the SharedPreferences file "b", so B's credentials never overwrite A's in
         * AppConfiguration.
         */
        OtherSettings(SharedPreferences p) { super(p, new java.util.HashMap<String, Object>()); }
        public IIdPair getIds() { return null; }
        public boolean isSyncRunning() { return false; }
        public void setSyncRunning(boolean active) { }
    }

    /**
     * A new test instance is created per test, so this log only holds output from the current
     * test's server; register relies on that when it takes the first match.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Filled by onEvent and scanned by run; both take this list's lock, since the two may run on
     * different threads.
     */
    private final ArrayList<TaskResult> results = new ArrayList<>();
    private StubServer server;
    private Context context;
    private ServerClient b;
    private Pair<Long, Integer> idA, idB;

    /**
     * Subscriber method found by EventBus after register(this); it receives every TaskResult
     * posted while the test runs.
     */
    public void onEvent(TaskResult result) {
        synchronized (results) { results.add(result); }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears ShakeItDatabase's static instance field through reflection, so getInstance in
        // this test does not hand back an object kept from an earlier test.
        Field instance = ShakeItDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new StubServer(0, new PrintStream(log, true));
        AppConfiguration a = new AppConfiguration(context);
        a.put("server_hostname", "127.0.0.1:" + server.port());
        OtherSettings other = new OtherSettings(context.getSharedPreferences("b", Context.MODE_PRIVATE));
        other.put("server_hostname", "127.0.0.1:" + server.port());
        idA = register(a, "+4366000001", "Anna");
        idB = register(other, "+4366000002", "Bert");
        b = new ServerClient(other, null, 1, context);
        // Subscribing last means no TaskResult from the registrations above can be mistaken for a
        // task result.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    private Pair<Long, Integer> register(Preferences p, String phone, String name) {
        ServerClient c = new ServerClient(p, null, 1, context);
        c.startAccountCreation(new byte[1], new byte[1], phone, "token");
        // \S+ accepts any non-space code, and find takes the first match, which is this phone's
        // only SMS since the log started empty.
        Matcher m = Pattern.compile("SMS to " + Pattern.quote(phone) + ": authentication code (\\S+)").matcher(log.toString());
        assertTrue(m.find());
        Pair<String, String> credentials = c.attemptAccountCreation(m.group(1), name, 1, " ", new Date(0), phone, "en");
        p.put("username", credentials.second);
        p.put("password", credentials.first);
        // Besides the credentials, the "registered" flag is set as the app's settings would hold
        // it after sign-up.
        p.put("registered", "true");
        // Both accounts get the same position, so their shakes are close enough to be matched.
        c.updatePosition(48.2, 16.37);
        // Returns the login pair the settings hold after account creation.
        return p.getLoginPair();
    }

    /** Starts the task as the screens do and waits for the TaskResult it posts. */
    private TaskResult run(int taskId, Bundle extras) throws Exception {
        Intent intent = Utils.createServiceIntent(context, taskId, extras);
        // startCommand(0, 1) passes flags 0 and start id 1, which hands the intent to the service.
        Robolectric.buildService(ShakeItService.class, intent).create().startCommand(0, 1);
        // Polls at most 200 times with 50 ms sleeps, about ten seconds, before failing.
        for (int i = 0; i < 200; i++) {
            // Running the main looper's queued work lets tasks that post back to the main thread
            // deliver their TaskResult.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (results) {
                for (TaskResult r : results)
                    if (r.getCount() == taskId) return r;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result for task " + taskId);
    }

    private Chat chatWithB(ShakeItDatabase db) throws Exception {
        ArrayList<Chat> chats = new ArrayList<>();
        chats.add(new Chat(0, idB.first, idB.second));
        // The chat is saved and read back so the test gets the local id the database assigned,
        // which task 3 needs as "chatId".
        db.saveChats(chats);
        return db.findChatByTypeAndUser(idB.first, idB.second, 0);
    }

    @Test
    public void textMessageReachesTheServerAndIsStored() throws Exception {
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        Chat chat = chatWithB(db);
        Bundle extras = new Bundle();
        extras.putLong("chatId", chat.getId());
        extras.putString("message", "hello Bert");
        TaskResult result = run(3, extras);

        assertTrue(result.isActive());
        assertNull(result.getError());
        // B fetches its chat with A from the server, proving the message left the device, and the
        // local count shows A's copy was stored too.
        ArrayList<Message> atServer = b.fetchMessages(new Chat(0, idA.first, idA.second), null, null);
        assertEquals(1, atServer.size());
        assertEquals("hello Bert", new String(atServer.get(0).getContent()));
        assertEquals(1, db.getChatMessages(chat.getId(), null).getCount());
    }

    @Test
    public void shakeIsMatchedWithASecondUser() throws Exception {
        // B's shake runs on its own thread because sendShake blocks until a partner arrives or the
        // server's shake window ends.
        Thread shakeOfB = new Thread(() -> b.sendShake("pattern"));
        shakeOfB.start();
        // The 300 ms pause makes B's shake wait at the server before task 4 sends A's.
        Thread.sleep(300);
        Bundle extras = new Bundle();
        extras.putString("pattern", "pattern");
        TaskResult result = run(4, extras);
        shakeOfB.join();

        assertTrue(result.isActive());
        assertEquals(idB.first, result.getExtra().getUserId());
        // A successful match must also store B as a user in the local database.
        assertNotNull(ShakeItDatabase.getInstance(context).getUserByUserId(idB.first, idB.second));
    }

    @Test
    public void fullSyncFillsTheChatList() throws Exception {
        Message m = new Message(null, null, idB.first, idB.second, 0, "hi Anna".getBytes(), new Date(), false);
        assertTrue(b.sendMessage(new Chat(0, idA.first, idA.second), m).isSuccess());
        // Task 0 with no extras; afterwards the local database must hold a type-0 chat with B
        // holding the one message.
        TaskResult result = run(0, null);

        assertNull(result.getError());
        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        Chat chat = db.findChatByTypeAndUser(idB.first, idB.second, 0);
        assertNotNull(chat);
        assertEquals(1, db.getChatMessages(chat.getId(), null).getCount());

        assertTrue(b.sendMessage(new Chat(0, idA.first, idA.second), m).isSuccess());
        // onHandleIntent is called directly on this thread, so the second message must be stored
        // by the time the next line runs.
        Robolectric.buildService(SynchronisationService.class).create().get().onHandleIntent(new Intent().putExtra("sync", 1));
        assertEquals(2, db.getChatMessages(chat.getId(), null).getCount());
    }

    @Test
    public void secondSyncIntentStoresTheNewMessage() throws Exception {
        Chat toA = new Chat(0, idA.first, idA.second);
        assertTrue(b.sendMessage(toA, new Message(null, null, idB.first, idB.second, 0, "one".getBytes(), new Date(), false)).isSuccess());
        // The same service object handles both intents, so the second must pick up only the new
        // message without duplicating the first.
        SynchronisationService sync = Robolectric.buildService(SynchronisationService.class).create().get();
        sync.onHandleIntent(new Intent().putExtra("sync", 1));
        assertTrue(b.sendMessage(toA, new Message(null, null, idB.first, idB.second, 0, "two".getBytes(), new Date(), false)).isSuccess());
        sync.onHandleIntent(new Intent().putExtra("sync", 1));

        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        assertEquals(2, db.getChatMessages(db.findChatByTypeAndUser(idB.first, idB.second, 0).getId(), null).getCount());
    }

    @Test
    public void pushedMessageIsStored() throws Exception {
        // Registers the token under which the server queues A's pushes; /push?token=push-a reads
        // that queue.
        new ServerClient(new AppConfiguration(context), null, 1, context).registerNotificationToken("push-a");
        Bundle first = new Bundle();
        first.putLong("chatId", chatWithB(ShakeItDatabase.getInstance(context)).getId());
        first.putString("message", "hello Bert");
        // Before B replies, A sends B a message through task 3, using a chat saved in the local
        // database.
        run(3, first);
        Message m = new Message(null, null, idB.first, idB.second, 0, "pushed".getBytes(), new Date(), false);
        b.sendMessage(new Chat(0, idA.first, idA.second), m);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/push?token=push-a").openConnection();
        // The \A delimiter makes Scanner return the whole response body in one token; the first
        // queued push is taken.
        JSONObject push = new JSONArray(new Scanner(c.getInputStream()).useDelimiter("\\A").next()).getJSONObject(0);
        Bundle data = deliver(push);

        ShakeItDatabase db = ShakeItDatabase.getInstance(context);
        // The push's LocalMessageID, together with StubServer.SITE, must locate the message in the
        // local database after delivery.
        assertNotNull(db.getMessageByIds(Long.parseLong(data.getString("LocalMessageID")), StubServer.SITE));
    }

    @Test
    public void deletionPushOfAGroupNotStoredHereIsHandled() throws Exception {
        new ServerClient(new AppConfiguration(context), null, 1, context).registerNotificationToken("push-a");
        Pair<Long, Integer> group = b.createGroupchat("Trip", "", 0L, 0);
        // A is invited but never syncs, so the group exists only at the server when it is deleted.
        b.sendGroupchatInvitation(group.first, group.second, idA.first, idA.second);
        assertTrue(b.deleteGroup(group.first, group.second));
        JSONArray pushes = new JSONArray(new Scanner(new URL("http://127.0.0.1:" + server.port() + "/push?token=push-a").openStream()).useDelimiter("\\A").next());
        // The last push is the one queued by the deletion.
        JSONObject push = pushes.getJSONObject(pushes.length() - 1);
        assertEquals("group_deleted", push.getString("push_type"));
        deliver(push);

        // Handling the deletion must leave no type-1 chat for the group, even though A never
        // stored it.
        assertNull(ShakeItDatabase.getInstance(context).findChatByTypeAndUser(group.first, group.second, 1));
    }

    /** Hands a push the stand-in server queued to GcmIntentService, bound to a running ShakeItService. */
    private Bundle deliver(JSONObject push) throws Exception {
        Bundle data = new Bundle();
        // Every JSON value is copied as a string, the form push data arrives in as a Bundle.
        for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.putString(key, push.getString(key));
        }
        ShakeItService bound = Robolectric.buildService(ShakeItService.class).create().get();
        // Robolectric returns this binder for any bindService call to ShakeItService, so
        // GcmIntentService works with the already-created instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ShakeItService.class), bound.onBind(null));
        GcmIntentService gcm = Robolectric.buildService(GcmIntentService.class).create().get();
        gcm.onMessageReceived("sender", data);
        return data;
    }

    @Test
    public void failingServerCallPostsTheError() throws Exception {
        // With the server gone, the task's call fails, and the result must still be posted with an
        // error.
        server.stop();
        Bundle extras = new Bundle();
        at.g4g.shakeit.model.User user = new at.g4g.shakeit.model.User();
        user.setUserId(idB.first);
        user.setSiteId(idB.second);
        extras.putSerializable("user", user);
        // Task 10 gets a user carrying B's ids and a verdict of 1; only the error path is checked
        // here.
        extras.putInt("verdict", 1);
        TaskResult result = run(10, extras);

        assertTrue(result.isActive());
        assertNotNull(result.getError());
    }
}
