/*
 * Drives MainActivity's chat screens, and the picker, share, group and settings screens they open,
 * under Robolectric against a StubServer running in this JVM, with an AppDriver running the
 * service work those screens start. setUp registers three accounts through ServerClient, reading
 * each SMS code from the captured server log, makes the second and third contacts of the first,
 * signs this phone in as the first and stores both contacts locally. The test instance subscribes
 * to TaskResult on the default EventBus and records each result's count in finishedTasks; tests
 * clear that list right before the action they check and then wait with ran for the expected
 * number. What another account sees is checked either through ServerClient calls made as that
 * account or by signIn as it, which resets the local database and syncs again. tearDown closes
 * activities, waits for all service work to stop, stops the server and clears the database and bus
 * singletons, in that order.
 */
package at.g4g.shakeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.services.GcmIntentService;
import at.g4g.shakeit.services.ServerClient;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.StubServer;

/**
 * Jobs 15–22 through the chat screens as MainActivity shows them, against the stand-in server in
 * this JVM (AppDriver runs the tasks the screens start). Anna's phone is under test; what another
 * user gets is read from a sync as that user.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    /** The device's media store, which takes the pictures the app adds to its gallery. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Counter behind the ids insert hands out: the first insert returns the given uri with 1
         * appended, the next with 2, and so on.
         */
        private long lastId = 0;

        /**
         * Returning true reports the provider ready; it holds no state beyond lastId.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Only mints a new row uri; the values are dropped, so no later query sees them.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++lastId);
        }

        /**
         * Always an empty cursor, with the asked columns or just _id when none are asked, so
         * callers that look up column indexes find them but get zero rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Nothing is stored, so delete and update always report zero rows affected.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** An account on the stand-in server. */
    static class Account {
        String username, password;
        /**
         * The login pair the settings hold once creation returns: user id first and site id
         * second, as befriend and storeContact pass them on.
         */
        Pair<Long, Integer> ids;
    }

    /**
     * Everything the StubServer prints, through an autoflushing PrintStream; register and the
     * driver's smsCode search it for SMS lines. Each test gets a new instance, so it only holds
     * this test's output.
     */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    /**
     * Read and written only while holding its own monitor, in onEvent and ran, so additions and
     * the polling check never interleave.
     */
    private final ArrayList<Integer> finishedTasks = new ArrayList<>();
    private StubServer server;
    private AppDriver driver;
    /**
     * Preferences the app reads as well: as and signIn overwrite username and password in it, so
     * whichever ran last decides which account the next ServerClient and the app act as.
     */
    private AppConfiguration settings;
    private Account anna, bert, carl;

    /**
     * EventBus finds this handler by its name and parameter type once register runs in setUp; only
     * the count each TaskResult carries is kept.
     */
    public void onEvent(TaskResult result) {
        synchronized (finishedTasks) {
            finishedTasks.add(result.getCount());
        }
    }

    /**
     * Order matters: the server must run before settings point at its port, the content provider
     * and a new bus must exist before any task runs, all three accounts must exist before
     * befriend, and signIn creates the driver that storeContact's runTask waits through.
     */
    @Before
    public void setUp() throws Exception {
        // port() reads back the port this server listens on, used for every host setting and URL
        // below.
        server = new StubServer(0, new PrintStream(serverLog, true));
        settings = new AppConfiguration(RuntimeEnvironment.getApplication());
        settings.put("server_hostname", "127.0.0.1:" + server.port());
        settings.put("tutorial_activate_chatlist", false);
        settings.put("tutorial_activate_shakeme", false);
        // External storage is reported mounted so the app-specific and public directories the
        // tests write files into can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Inserts into MediaStore by the app now reach MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // A new default bus before registering, so this instance subscribes on a bus no earlier
        // test left waiting.
        freshEventBus();
        EventBus.getDefault().register(this);

        anna = register("+431111", "Anna");
        bert = register("+432222", "Bert");
        carl = register("+433333", "Carl");
        befriend(anna, bert);
        befriend(anna, carl);
        // signIn builds the driver, so storeContact, whose runTask waits through driver.waitFor,
        // can only come after it.
        signIn(anna);
        storeContact(bert);
        storeContact(carl);
    }

    /**
     * unregister first so no late TaskResult lands here; activities are destroyed before settle
     * waits for service work to end; the server stops only once nothing runs; database and bus are
     * cleared last so the next test starts with new singletons.
     */
    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        driver.close();
        settle();
        server.stop();
        resetDatabase();
        freshEventBus();
    }

    /**
     * Robolectric empties the main looper between tests, which can leave the bus waiting for a
     * main-thread delivery that never comes: each test starts and leaves with a new one.
     */
    private static void freshEventBus() throws Exception {
        // Clears EventBus's private static defaultInstance by reflection, so the next
        // EventBus.getDefault() builds a new bus.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    private static void resetDatabase() throws Exception {
        // ShakeItDatabase keeps its single instance in the private static field instance; an open
        // one is closed and its file deleted, and the field is cleared in every case.
        Field instance = ShakeItDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ShakeItDatabase db = (ShakeItDatabase) instance.get(null);
        // Null when nothing has opened the database yet, as on the first signIn in setUp.
        if (db != null) {
            db.close();
            RuntimeEnvironment.getApplication().deleteDatabase(db.getDatabaseName());
        }
        instance.set(null, null);
    }

    /**
     * Writes the account's credentials into the shared settings before building the client, so the
     * switch outlasts the call: the app then acts as that account too, which is why the push test
     * calls as(anna) again after acting as bert.
     */
    private ServerClient as(Account account) {
        settings.put("username", account.username);
        settings.put("password", account.password);
        return new ServerClient(settings, null, 1, RuntimeEnvironment.getApplication());
    }

    /**
     * Two-step creation: startAccountCreation makes the server log an SMS with a code, which is
     * read from serverLog and passed to attemptAccountCreation with the name and fixed profile
     * values. find runs once, so the first code logged for the phone is used; each phone registers
     * only once per test.
     */
    private Account register(String phone, String name) {
        ServerClient client = new ServerClient(settings, null, 1, RuntimeEnvironment.getApplication());
        assertTrue(client.startAccountCreation(new byte[0], new byte[0], phone, "token"));
        Matcher m = Pattern.compile("SMS to " + Pattern.quote(phone) + ": authentication code (\\d+)").matcher(serverLog.toString());
        assertTrue(m.find());
        Pair<String, String> credentials = client.attemptAccountCreation(m.group(1), name, 1, "", new Date(0), phone, "en");
        Account account = new Account();
        account.password = credentials.first;
        account.username = credentials.second;
        // Taken from settings right after creation, so registering must not overlap with another
        // registration or sign-in.
        account.ids = settings.getLoginPair();
        return account;
    }

    /** a asks b for contact and b accepts (as their phones would). */
    private void befriend(Account a, Account b) {
        // Both calls must return 1: a sends the request to b's ids, then b replies to a's ids, so
        // the request has to exist before the reply.
        assertEquals(1L, as(a).sendShakeRequest(b.ids.first, b.ids.second, "hi"));
        assertEquals(1L, as(b).replyToShake(a.ids.first, a.ids.second, 1));
    }

    /** This phone as the given user: an empty database filled by the sync after login (task 0). */
    private void signIn(Account account) throws Exception {
        // The previous driver's activities are destroyed before the database is reset beneath
        // them.
        if (driver != null) {
            driver.close();
        }
        resetDatabase();
        settings.put("username", account.username);
        settings.put("password", account.password);
        settings.put("registered", "true");
        settings.setLoginPair(account.ids);
        // A new driver for each sign-in, so its ShakeItService instance is created and bound after
        // the new account's settings are written.
        driver = new AppDriver("127.0.0.1:" + server.port(), serverLog::toString);
        // Fails the test if task 0 reports no result within the driver's timeout.
        runTask(0, null);
    }

    /** The contact as the app stores one when it learns of it (task 7 fetches the user). */
    private void storeContact(Account contact) throws Exception {
        Bundle who = new Bundle();
        who.putLong("userId", contact.ids.first);
        who.putInt("siteId", contact.ids.second);
        runTask(7, who);
    }

    /**
     * Cleared before starting so a result from an earlier run of the same task id cannot satisfy
     * the wait. startService only queues the intent; the driver's idle, called inside waitFor,
     * hands it to its ShakeItService instance.
     */
    private void runTask(int taskId, Bundle extras) {
        finishedTasks.clear();
        RuntimeEnvironment.getApplication().startService(Utils.createServiceIntent(RuntimeEnvironment.getApplication(), taskId, extras));
        assertTrue(ran(taskId));
    }

    /** Whether the task ran to its result (waiting for it while the screens' tasks run). */
    private boolean ran(int taskId) {
        // Turns waitFor's AssertionError after 30 seconds into false; while waiting, the loop
        // keeps running the main looper and queued service starts, so follow-up tasks started by
        // the screens run too.
        try {
            driver.waitFor(() -> {
                synchronized (finishedTasks) {
                    return finishedTasks.contains(taskId);
                }
            });
            return true;
        } catch (AssertionError timedOut) {
            return false;
        }
    }

    /** Waits until no task of the service runs or waits. */
    private void settle() {
        // Needs the pool's active count and queue, so AsyncTask.executor is cast; settled means no
        // thread running, nothing queued and no service start still waiting for the driver to hand
        // it on, since such a start would add new work.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.executor;
        driver.waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty()
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
    }

    private MainActivity chatTab() {
        // A new MainActivity on each call, kept by the driver so close destroys it; idle
        // afterwards lets the chats tab's content load.
        MainActivity main = driver.open(Robolectric.buildActivity(MainActivity.class));
        main.tabHost.setCurrentTabByTag(MainActivity.TAB_CHATS);
        driver.idle();
        return main;
    }

    /** The list the activity shows, once it has the given number of rows. */
    private ListView rows(Activity activity, int count) {
        // Counts adapter items minus header views, so one header and three items counts as 2. The
        // list is looked up on every poll because it may appear only after its fragment loads; the
        // wait succeeds only on an exact match.
        driver.waitFor(() -> {
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == count;
        });
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The text of the one message the chat shown in this activity lists. */
    private String onlyMessageText(Activity activity) {
        ListView messages = rows(activity, 1);
        // getView takes adapter positions, which include headers, so the first message sits at the
        // header count: with one header it asks for position 1.
        View row = messages.getAdapter().getView(messages.getHeaderViewsCount(), null, messages);
        return ((TextView) row.findViewById(R.id.txtMessageContent)).getText().toString();
    }

    private void tapRow(ListView list, int position) {
        // performItemClick takes a list position; idle then runs what the click posted.
        shadowOf(list).performItemClick(position);
        driver.idle();
    }

    /** Anna's chat with Bert, opened as a new chat from the chat tab's menu. */
    private MainActivity chatWithBert() {
        // The new-chat list must show exactly the two stored contacts; row 0 is taken as Bert's.
        // The chat counts as open once the message field exists.
        MainActivity main = chatTab();
        shadowOf(main).clickMenuItem(R.id.action_newchat);
        driver.idle();
        tapRow(rows(main, 2), 0);
        driver.waitFor(() -> main.findViewById(R.id.txtMessage) != null);
        return main;
    }

    private void attach(MainActivity main, int item) {
        // The attach button is clicked for real; the popup's listener is then called directly with
        // the item from the popup's own menu, as a tap on that entry would.
        driver.click(main, R.id.imgAttach);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        driver.idle();
    }

    private void confirmDialog() {
        // Presses the positive button of the most recently shown AlertDialog, so the action that
        // opens it must come just before.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idle();
    }

    /** Bert's phone after a sync: the preview line of his newest chat. */
    private String bertsChatListText() throws Exception {
        // Switches this phone to Bert: signIn resets Anna's database and driver, so callers finish
        // every check on Anna's screens first. Bert's list must hold exactly one chat, whose row 0
        // preview is returned.
        signIn(bert);
        ListView chats = rows(chatTab(), 1);
        return ((TextView) chats.getAdapter().getView(0, null, chats).findViewById(R.id.txtMessage)).getText().toString();
    }

    private static File jpeg(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // A real 64 by 48 JPEG written by ImageIO, so code that decodes the file gets a valid
        // image.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void textSentInAChatShowsInTheOtherUsersChatList() throws Exception {
        MainActivity main = chatWithBert();
        driver.type(main, R.id.txtMessage, "Hello Bert");
        // Cleared right before the click so only what sending starts can satisfy ran(3).
        finishedTasks.clear();
        driver.click(main, R.id.btnSend);
        assertTrue(ran(3));
        assertEquals("Hello Bert", bertsChatListText());
    }

    @Test
    public void chatTappedAfterGoingBackToTheListOpens() throws Exception {
        chatWithBert();
        MainActivity main = chatTab();
        tapRow(rows(main, 1), 0);
        // Lets the work started by opening the chat finish before the back-stack pop.
        settle();
        main.getFragmentManager().popBackStack(); // what Back does on the device
        driver.idle();
        // The tap under test: the same chat must open again after returning to the list.
        tapRow(rows(main, 1), 0);
        assertTrue(main.findViewById(R.id.btnSend) != null);
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        MainActivity main = chatWithBert();
        finishedTasks.clear();
        driver.click(main, R.id.btnSend);
        // No result to wait for here, so all work is allowed to stop before checking that task 3
        // never reported.
        settle();
        assertFalse(finishedTasks.contains(3));
    }

    @Test
    public void pictureFromTheImagePickerArrivesWithItsCaption() throws Exception {
        MainActivity main = chatWithBert();
        attach(main, R.id.action_attach_gallery);
        ImagePickerActivity picker = driver.next(main, "image-picker");
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The picture is written only now, into the picker's own external files directory, and its
        // path is fed back as the gallery's result with index 0 selected.
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(jpeg(picker.getExternalFilesDir(null), "sunset.jpg").getAbsolutePath()));
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", paths)
                .putExtra("selectedPictureIndexes", new ArrayList<>(Arrays.asList(0))).putExtra("bucketId", 1L).putExtra("mode", 1));
        driver.type(picker, R.id.txtMessage, "Sunset");
        finishedTasks.clear();
        shadowOf(picker).clickMenuItem(R.id.action_confirm);
        // Confirming finishes the picker; back hands its result to MainActivity, after which task
        // 6 must report.
        driver.back(picker);
        assertTrue(ran(6));

        // Bert's list preview shows the image label string, while the caption appears as the
        // message text inside the chat.
        assertEquals(picker.getString(R.string.chatlist_image), bertsChatListText());
        MainActivity berts = chatTab();
        tapRow(rows(berts, 1), 0);
        assertEquals("Sunset", onlyMessageText(berts));
    }

    @Test
    public void pickedFileStillExistsAfterSending() throws Exception {
        MainActivity main = chatWithBert();
        attach(main, R.id.action_attach_file);
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        FileUtils.writeStringToFile(pdf, "%PDF-1.4", "UTF-8");
        finishedTasks.clear();
        // The file chooser's result is delivered by hand with a file uri; after task 21 reports,
        // the picked file must still be on disk.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        assertTrue(ran(21));
        assertTrue(pdf.exists());
    }

    @Test
    public void voiceRecordingIsSent() throws Exception {
        MainActivity main = chatWithBert();
        // RECORD_AUDIO is not among the permissions AppDriver grants, so it is granted here before
        // the press.
        driver.shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO);
        int[] mic = new int[2];
        // Window coordinates of the mic button; touches land one pixel inside its top-left corner
        // so the decor view routes them to the button.
        main.findViewById(R.id.btnRecordVoice).getLocationInWindow(mic);
        View window = main.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, mic[0] + 1, mic[1] + 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // held: a long press starts the recording
        driver.idle();
        // what the device's recorder would have written into the file
        File recording = main.getExternalCacheDir().listFiles((dir, name) -> name.endsWith(".mp4"))[0];
        FileUtils.writeStringToFile(recording, "two seconds of sound", "UTF-8");
        // A 2000 ms duration for the file, matching the up event sent 2000 ms after the down at
        // time 0.
        ShadowMediaMetadataRetriever.addMetadata(recording.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        finishedTasks.clear();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, mic[0] + 1, mic[1] + 1, 0));
        driver.idle();
        assertTrue(ran(34));
        assertEquals(main.getString(R.string.chatlist_voice_recording), bertsChatListText());
    }

    @Test
    public void pushedMessagePostsANotificationThatOpensItsChat() throws Exception {
        // The token registered here is the one the server's push endpoint is read with below.
        assertTrue(as(anna).registerNotificationToken("annas-phone"));
        Message text = new Message();
        text.setContentType(0);
        text.setContent("Hi Anna".getBytes("UTF-8"));
        assertTrue(as(bert).sendMessage(new Chat(0, anna.ids.first, anna.ids.second), text).isSuccess());
        as(anna); // this phone is Anna's again
        // The pending push for Anna's token, fetched from the server; each key of its first entry
        // becomes a string extra, as a received push message carries them.
        JSONObject push = new JSONArray(IOUtils.toString(new URL("http://127.0.0.1:" + server.port() + "/push?token=annas-phone"), "UTF-8")).getJSONObject(0);
        Bundle data = new Bundle();
        for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.putString(key, push.getString(key));
        }
        GcmIntentService gcm = Robolectric.buildService(GcmIntentService.class).create().get();
        driver.idle();
        gcm.onMessageReceived("stand-in", data);
        driver.idle();

        NotificationManager notifications = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted must be this message's.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hi Anna", shadowOf(shown).getContentText().toString());
        // The notification's saved intent is replayed as MainActivity's start intent, as tapping
        // it would.
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent());
        MainActivity main = driver.open(opened);
        assertEquals("Hi Anna", onlyMessageText(main));
        // Back on the chat list, turning the phone leaves it there.
        main.getFragmentManager().popBackStack(); // what Back does on the device
        driver.idle();
        // recreate rebuilds the activity as a configuration change does; the container must then
        // still hold the chat list.
        main = opened.recreate().get();
        driver.idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof ChatListFragment);
    }

    @Test
    public void contactSharedIntoAChat() throws Exception {
        MainActivity main = chatWithBert();
        attach(main, R.id.action_attach_contact);
        // The share screen is started without a result, so it is built from the plain started
        // intent; its list shows the two contacts and row 1 is the one shared.
        ShareContactActivity share = driver.open(Robolectric.buildActivity(ShareContactActivity.class, shadowOf(main).getNextStartedActivity()));
        finishedTasks.clear();
        tapRow(rows(share, 2), 1);
        assertTrue(ran(52));
        assertTrue(bertsChatListText().endsWith("Carl"));
    }

    @Test
    public void imageSharedFromAnotherAppGoesToTheChosenChat() throws Exception {
        chatWithBert();
        // chatWithBert runs first so the share screen has exactly one chat to list; the shared
        // file must remain afterwards.
        File image = jpeg(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shared.jpg");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        ShareContentActivity share = driver.open(Robolectric.buildActivity(ShareContentActivity.class, send));
        tapRow(rows(share, 1), 0);
        finishedTasks.clear();
        driver.click(share, R.id.btnSelectMultiple);
        assertTrue(ran(6));
        assertTrue(image.exists());
        assertEquals(share.getString(R.string.chatlist_image), bertsChatListText());
    }

    @Test
    public void groupCreatedWithTwoMembersKeepsTheOneNotRemoved() throws Exception {
        MainActivity main = chatTab();
        shadowOf(main).clickMenuItem(R.id.action_newgroupchat);
        NewGroupChatActivity newGroup = driver.next(main, "new-group");
        driver.type(newGroup, R.id.txtGroupName, "Friends");
        driver.click(newGroup, R.id.btnSubmit);
        // Submitting the name leads to the contact list, where both contacts are selected.
        ListView roster = rows(newGroup, 2);
        tapRow(roster, 0);
        tapRow(roster, 1);
        finishedTasks.clear();
        driver.click(newGroup, R.id.btnSelectMultiple);
        driver.back(newGroup);
        assertTrue(ran(1));

        ListView chats = rows(main, 1);
        // The fragment reads the row from the menu item's info, so a ContextMenuInfo for row 0 is
        // built by hand and returned from an overriding RoboMenuItem.
        AdapterView.AdapterContextMenuInfo groupRow = new AdapterView.AdapterContextMenuInfo(chats.getAdapter().getView(0, null, chats), 0, 0);
        main.getFragmentManager().findFragmentById(R.id.container).onContextItemSelected(new RoboMenuItem(R.id.action_showgroupinfo) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return groupRow;
            }
        });
        driver.idle();
        // The group info list must show three rows; row 2 is removed once the dialog is confirmed.
        tapRow(rows(main, 3), 2);
        finishedTasks.clear();
        confirmDialog();
        assertTrue(ran(17));

        Cursor chat = ShakeItDatabase.getInstance(main).getChatSummaries(0, 0);
        assertTrue(chat.moveToFirst());
        // The group is found through the local chat's user id, then its members are fetched from
        // the server: two must remain and the second must be Bert.
        Group group = ShakeItDatabase.getInstance(main).getGroup(ShakeItDatabase.getInstance(main).getChatById(chat.getLong(0)).getUserId(), StubServer.SITE);
        ArrayList<Pair<Long, Integer>> members = as(anna).fetchGroup(group.getGroupId(), group.getGroupSiteId()).second;
        assertEquals(2, members.size());
        assertEquals(bert.ids.first, members.get(1).first);
    }

    @Test
    public void groupNameTypedBeforeTheScreenTurnsIsKept() throws Exception {
        MainActivity main = chatTab();
        shadowOf(main).clickMenuItem(R.id.action_newgroupchat);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Built from the started intent instead of through driver.next so recreate can be called
        // on its controller; the result is handed back to MainActivity by hand.
        ActivityController<NewGroupChatActivity> screen = Robolectric.buildActivity(NewGroupChatActivity.class, started);
        driver.type(driver.open(screen), R.id.txtGroupName, "Friends");
        driver.click(screen.get(), R.id.btnSubmit);
        NewGroupChatActivity newGroup = screen.recreate().get(); // turned while the contacts show
        tapRow(rows(newGroup, 2), 0);
        finishedTasks.clear();
        driver.click(newGroup, R.id.btnSelectMultiple);
        shadowOf(main).receiveResult(started, shadowOf(newGroup).getResultCode(), shadowOf(newGroup).getResultIntent());
        driver.idle();
        assertTrue(ran(1));

        Cursor chat = ShakeItDatabase.getInstance(main).getChatSummaries(0, 0);
        assertTrue(chat.moveToFirst());
        Group group = ShakeItDatabase.getInstance(main).getGroup(ShakeItDatabase.getInstance(main).getChatById(chat.getLong(0)).getUserId(), StubServer.SITE);
        assertEquals("Friends", as(anna).fetchGroup(group.getGroupId(), group.getGroupSiteId()).first.getName());
    }

    @Test
    public void groupNotificationsSwitchedOffReachTheServer() throws Exception {
        // Created on the server first; signIn then syncs it, so the chat list shows it as its only
        // row.
        Pair<Long, Integer> group = as(anna).createGroupchat("Friends", "", null, null);
        signIn(anna);
        MainActivity main = chatTab();
        tapRow(rows(main, 1), 0);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ActivityController<SettingsActivity> page = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
        // The preference fragment is found by tag and the switch's change listener called directly
        // with false.
        Preference activated = ((PreferenceFragment) driver.open(page).getFragmentManager().findFragmentByTag("group_notifications")).findPreference("notification_activated");
        activated.getOnPreferenceChangeListener().onPreferenceChange(activated, false); // switched off
        finishedTasks.clear();
        page.pause().stop().destroy(); // left
        // Checked only after the screen is destroyed, when task 92 must report; the server's
        // setting is then read back as anna.
        assertTrue(ran(92));
        assertFalse(as(anna).pullGroupNotificationSettings(group.first, group.second).get(0).isEnabled());
    }

    @Test
    public void chatDeletedFromTheList() throws Exception {
        MainActivity main = chatWithBert();
        driver.type(main, R.id.txtMessage, "Bye");
        finishedTasks.clear();
        driver.click(main, R.id.btnSend);
        assertTrue(ran(3));
        MainActivity list = chatTab();
        ListView chats = rows(list, 1);
        // A sent message makes the chat appear in the list; its row's delete button opens the
        // dialog confirmed below, and rows(list, 0) then waits until the list is empty.
        chats.getAdapter().getView(0, null, chats).findViewById(R.id.btnDelete).performClick();
        finishedTasks.clear();
        confirmDialog();
        assertTrue(ran(76));
        rows(list, 0);
    }
}
