/*
 * Drives MainActivity and its contacts, profile and sharing screens through Robolectric against a
 * StubServer listening on a free local port, with accounts registered through ServerClient. setUp
 * resets the database and event bus singletons, starts the server, wraps the app in AppDriver,
 * subscribes this test to the event bus and registers PhoneBook for both the contacts and the
 * media store authority. Screens start ShakeItService tasks as intents; runTasks takes them from
 * the shadow application one by one, calls the service's onStartCommand itself and waits for a new
 * TaskResult event before taking the next. use switches the app's login to an account for good,
 * while as swaps only the stored credentials for a single server call. Each test then checks the
 * outcome both in the app's database or views and on the server.
 */
package at.g4g.shakeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.view.ContextMenu;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.ContactSettings;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.Picture;
import at.g4g.shakeit.model.Profile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.services.ServerClient;
import at.g4g.shakeit.services.ShakeItService;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Triple;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import stubserver.StubServer;

/**
 * Jobs 24 to 32 driven from MainActivity's contacts and profile screens, against the stand-in
 * server in this JVM. Tasks the screens start run through ShakeItService one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsAndProfilesTest {

    /**
     * Credentials and id of one registered account; the id is read from the login pair
     * AppConfiguration holds right after signUp, so signUp must not be interleaved with another
     * registration.
     */
    static class Account {
        long id;
        String phone, username, password;
    }

    /**
     * Collects everything the server prints through an auto-flushing PrintStream; AppDriver gets a
     * supplier of its current text rather than a copy.
     */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    /**
     * TaskResult events in arrival order; onEvent may run on whichever thread posts the event, so
     * every read and write holds this list's lock.
     */
    private final List<TaskResult> results = new ArrayList<>();
    private StubServer server;
    private AppDriver driver;
    private Application app;
    /**
     * The activity under test; open destroys the previous controller before replacing it, so at
     * most one MainActivity is alive.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Runs before the server and app are made, so this test's application gets a fresh
        // database instance and the bus registration below goes to a fresh default bus.
        resetSingletons();
        // Port 0 lets the server pick a free port, which server.port() reads back for the driver's
        // address.
        server = new StubServer(0, new PrintStream(serverLog, true));
        // The driver receives the log as a supplier so each read sees the server's output up to
        // that moment.
        driver = new AppDriver("127.0.0.1:" + server.port(), serverLog::toString);
        app = driver.app;
        EventBus.getDefault().register(this);
        // Loaders load on the calling thread, so a screen is up to date once the looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // External storage is reported as mounted, so code that checks the storage state before
        // writing files goes on.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // An empty book by default; PhoneBook indexes into this array, so it must be set before
        // either provider is first queried.
        PhoneBook.contacts = new String[0][];
        // The same provider class serves both authorities; the media store one only needs insert
        // to succeed, and its queries fall through to an empty cursor.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY));
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(PhoneBook.class));
    }

    @After
    public void tearDown() throws Exception {
        // Taken down in reverse: the driver first, then the async task executor override, the bus
        // subscription and the server, and the singletons last so the next test starts from
        // nothing.
        driver.close();
        ShadowPausedAsyncTask.reset();
        EventBus.getDefault().unregister(this);
        server.stop();
        resetSingletons();
    }

    /**
     * The database singleton is opened again for each test's application, and the event bus is
     * made again: a delivery to the main thread lost with an earlier test's looper would hold up
     * every later one.
     */
    static void resetSingletons() throws Exception {
        // Both fields are private statics reached by reflection; setting them to null drops the
        // instance this test used.
        Field instance = ShakeItDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The greenrobot EventBus getDefault builds a new default instance when this field is
        // null.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /**
     * Found by the event bus through the onEvent naming convention and called for every posted
     * TaskResult, whichever task produced it.
     */
    public void onEvent(TaskResult result) {
        synchronized (results) {
            results.add(result);
        }
    }

    /** An account made as the registration does it, with the code the server sent. */
    Account signUp(String phone) {
        // Registration is done in two server calls: the first must succeed, and the second sends
        // the code the server produced for this phone, read back through the driver.
        ServerClient client = ServerClient.from(app);
        assertTrue(client.startAccountCreation(null, null, phone, "token"));
        // The returned pair holds the password first and the username second; the birth date is
        // the epoch.
        Pair<String, String> credentials = client.attemptAccountCreation(driver.smsCode(phone), "Name " + phone, 1, "", new Date(0), phone, "en");
        Account a = new Account();
        a.phone = phone;
        a.password = credentials.first;
        a.username = credentials.second;
        // The id is not in the returned pair, so it is taken from the login pair the creation left
        // in the settings; a later signUp overwrites it, which is why tests call use before
        // driving screens.
        a.id = new AppConfiguration(app).getLoginPair().first;
        return a;
    }

    /** The app is logged in as this account from now on, with its user stored (task 7). */
    void use(Account a) throws Exception {
        // Writes the credentials and login pair the screens and ServerClient read, and switches
        // the tutorial flag off before any screen opens.
        AppConfiguration settings = new AppConfiguration(app);
        settings.put("username", a.username);
        settings.put("password", a.password);
        settings.put("registered", "true");
        settings.put("tutorial_activate_profile", false);
        settings.setLoginPair(new Pair<Long, Integer>(a.id, StubServer.SITE));
        // Task 7 fetches the user, and runTasks waits for its result, so the account is stored
        // locally before the caller goes on.
        startTask(7, "userId", a.id, "siteId", StubServer.SITE);
        runTasks();
    }

    /** Starts a ShakeItService task as the screens do, with these extras (name, value, ...). */
    void startTask(int taskId, Object... extras) {
        // Extras come as name, value pairs: even indexes are names and odd ones values, so an
        // odd-length array throws ArrayIndexOutOfBoundsException. Example: startTask(7, "userId",
        // 5L, "siteId", 1) puts a long userId and an int siteId; no extras give an empty bundle.
        Bundle b = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            // Long and Integer get typed puts so the service can read them with getLong and
            // getInt; any other value is stored as Serializable and a non-serializable one fails
            // the cast.
            if (extras[i + 1] instanceof Long) {
                b.putLong((String) extras[i], (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                b.putInt((String) extras[i], (Integer) extras[i + 1]);
            } else {
                b.putSerializable((String) extras[i], (java.io.Serializable) extras[i + 1]);
            }
        }
        app.startService(Utils.createServiceIntent(app, taskId, b));
    }

    /** Runs each ShakeItService task started so far, and those their results start, in order. */
    void runTasks() throws Exception {
        // Idling first lets pending main-looper work record the services it starts, so they are
        // seen by the loop below.
        idle();
        // Each pass takes the next recorded service start; idle() after each pass lets result
        // handlers on the main thread start more tasks, which the same loop then picks up.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // Starts of any other service are taken off the queue and dropped.
            if (!ShakeItService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            // The count is taken before the start so that a result posted during onStartCommand
            // itself still counts as this task's.
            int before;
            synchronized (results) {
                before = results.size();
            }
            // The service is driven directly with a rising start id, as the system would number
            // successive starts.
            driver.service.onStartCommand(intent, 0, ++driver.startId);
            // Each task gets twenty seconds; any new TaskResult ends the wait, not only one from
            // this task.
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                // The main looper is idled on every pass because results and follow-up work may be
                // posted to it.
                idle();
                synchronized (results) {
                    if (results.size() > before) {
                        break;
                    }
                }
                // Fails with the task id from the intent, or -1 if the intent has none.
                assertTrue("task " + intent.getIntExtra("taskId", -1) + " timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
    }

    /**
     * Scans from the newest result backwards, so a task run several times gives its latest
     * outcome; returns null when none matched.
     */
    TaskResult lastResult(int taskId) {
        synchronized (results) {
            for (int i = results.size() - 1; i >= 0; i--) {
                if (results.get(i).getCount() == taskId) {
                    return results.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Runs everything queued on the main looper so far, including loader work, since setUp makes
     * async tasks run on the calling thread.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Always opens a fresh MainActivity, then switches tab and runs whatever tasks the new tab
     * started.
     */
    MainActivity showTab(String tab) throws Exception {
        open(new Intent(app, MainActivity.class));
        main.get().tabHost.setCurrentTabByTag(tab);
        runTasks();
        return main.get();
    }

    /**
     * The previous activity is paused, stopped and destroyed first so its fragments and loaders do
     * not keep reacting during the next screen.
     */
    void open(Intent intent) throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
        }
        main = Robolectric.buildActivity(MainActivity.class, intent);
        driver.open(main);
        runTasks();
    }

    /**
     * The fragment currently placed in the main container; callers cast it to the screen they
     * expect.
     */
    Fragment shown() {
        return main.get().getFragmentManager().findFragmentById(R.id.container);
    }

    /** The phone book (one contact a name and number) and a media store that takes every picture. */
    public static class PhoneBook extends ContentProvider {
        /**
         * One row per contact as {name, number}; the row's index is both the contact's _ID and the
         * suffix of its lookup key.
         */
        static String[][] contacts;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            if (path.equals("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (int i = 0; i < contacts.length; i++) {
                    // Every contact claims a phone number, so the sync treats each one as
                    // reachable.
                    c.addRow(new Object[]{String.valueOf(i), contacts[i][0], "lookup" + i, "1"});
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            if (path.equals("/data/phones")) {
                c.addRow(new Object[]{contacts[Integer.parseInt(args[0])][1]});
            }
            return c;
        }

        /**
         * A minimal vCard 3.0 holding only the display name; the share tests compare the sent
         * content with this exact text.
         */
        static String vcard(String name) {
            return "BEGIN:VCARD\nVERSION:3.0\nFN:" + name + "\nEND:VCARD\n";
        }

        /** A contact's vCard, as a stream whose length is not told (as the provider's pipe gives it). */
        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            // The key "lookupN" selects contact N, whose vCard is written to a temporary file and
            // opened read-only; a key that does not follow that pattern throws an unchecked
            // exception.
            try {
                File card = File.createTempFile("vcard", ".vcf");
                String key = uri.getLastPathSegment();
                FileUtils.writeStringToFile(card, vcard(contacts[Integer.parseInt(key.substring("lookup".length()))][0]), "UTF-8");
                // UNKNOWN_LENGTH means a reader cannot size a buffer from the descriptor and has
                // to read the stream to its end.
                return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            } catch (java.io.IOException e) {
                // IOException is rewrapped because FileNotFoundException is the only checked
                // exception this method may throw.
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Any insert, such as a picture added to the media store, appears to succeed with row
            // 1 appended to the given uri.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the contacts tab over this phone book and waits until its sync stored the account. */
    ContactsFragment syncPhoneBook(Account me, Account known, String[][] book) throws Exception {
        // The book is set before the tab opens because the tab's sync reads the phone book when it
        // starts.
        use(me);
        PhoneBook.contacts = book;
        showTab(MainActivity.TAB_CONTACTS);
        // Waits until the sync has stored the known account locally; database exceptions become
        // AssertionError because the condition cannot throw checked ones.
        driver.waitFor(() -> {
            try {
                return ShakeItDatabase.getInstance(app).getUserByUserId(known.id, StubServer.SITE) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return (ContactsFragment) shown();
    }

    /** The rows of one list of the contacts tab ("all", "shakeIt" or "phone"). */
    ListView contactList(ContactsFragment contacts, String tab) throws Exception {
        ((FragmentTabHost) contacts.getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        runTasks();
        return (ListView) contacts.getChildFragmentManager().findFragmentByTag(tab).getView().findViewById(android.R.id.list);
    }

    /**
     * Walks the adapter's cursor and returns the position of the first row whose column, read as a
     * string, equals the value, or -1 if none; a null cell never matches. It moves the cursor, so
     * callers must position it again before reading a row.
     */
    static int rowOf(ListView list, String column, String value) {
        Cursor rows = ((android.widget.CursorAdapter) list.getAdapter()).getCursor();
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
            if (value.equals(rows.getString(rows.getColumnIndex(column)))) {
                return rows.getPosition();
            }
        }
        return -1;
    }

    @Test
    public void phoneContactsWithAnAccountShowAsAppContacts() throws Exception {
        Account me = signUp("+436641000001");
        Account bob = signUp("+436641000002");
        Account dora = signUp("+436641000004");
        befriend(me, dora);
        ContactsFragment contacts = syncPhoneBook(me, bob, new String[][]{{"Bob", bob.phone}, {"Carl", "+436641000003"}});
        ListView all = contactList(contacts, "all");
        Cursor rows = ((android.widget.CursorAdapter) all.getAdapter()).getCursor();
        rows.moveToPosition(rowOf(all, "display_name", "Bob"));
        assertEquals(bob.id, rows.getLong(rows.getColumnIndex("userId")));
        rows.moveToPosition(rowOf(all, "display_name", "Carl"));
        // A phone contact without an account has a null userId in the merged list.
        assertTrue(rows.isNull(rows.getColumnIndex("userId")));
        assertEquals(-1, rowOf(contactList(contacts, "shakeIt"), "userId", String.valueOf(dora.id)));
        // Dora only appears in the in-app list after task 0 has run, which the checks around it
        // show.
        startTask(0);
        runTasks();
        assertTrue(rowOf(contactList(contacts, "shakeIt"), "userId", String.valueOf(dora.id)) >= 0);
        User doraUser = ShakeItDatabase.getInstance(app).getUserByUserId(dora.id, StubServer.SITE);
        // The server date fetched for Dora is compared with her stored friends-since date in whole
        // seconds. Example: 1234567 ms and 1234999 ms both become 1234, so sub-second differences
        // do not fail.
        Date since = as(me, () -> ServerClient.from(app).deletePictureDate(dora.id, StubServer.SITE));
        assertEquals(since.getTime() / 1000, doraUser.getFriendsSinceDate().getTime() / 1000);
        main.get().onShowUserProfile(doraUser);
        runTasks();
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.txtFriendsSinceDate).getVisibility());
    }

    @Test
    public void anInvitationRecordsItsDestination() throws Exception {
        Account me = signUp("+436641000001");
        Account bob = signUp("+436641000002");
        ContactsFragment contacts = syncPhoneBook(me, bob, new String[][]{{"Bob", bob.phone}, {"Carl", "+436641000003"}});
        ListView phone = contactList(contacts, "phone");
        int carl = rowOf(phone, "username", "Carl");
        shadowOf(phone).performItemClick(carl);
        idle();
        ContactDetailFragment detail = (ContactDetailFragment) shown();
        detail.getView().findViewById(R.id.btnInviteContact).performClick();
        // Picks the popup item whose id is 0 from the invite menu.
        choose(0);
        Intent sms = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("smsto:+436641000003", sms.getDataString());
        // The SMS screen returns cancelled, yet the invitation must already be recorded on the
        // server with its number.
        shadowOf(main.get()).receiveResult(sms, Activity.RESULT_CANCELED, null);
        runTasks();
        List<?> invitations = (List<?>) serverField("invitations");
        // Each recorded invitation is an Object[] whose third element is the destination number.
        assertEquals("+436641000003", ((Object[]) invitations.get(0))[2]);
    }

    @Test
    public void aPhoneContactPickedToShareSendsItsVcard() throws Exception {
        Account me = signUp("+436641000001");
        Account bob = signUp("+436641000002");
        syncPhoneBook(me, bob, new String[][]{{"Bob", bob.phone}, {"Carl", "+436641000003"}});
        // The share screen is opened on its own through the driver, over the phone book the sync
        // already loaded.
        ShareContactActivity share = driver.open(Robolectric.buildActivity(ShareContactActivity.class, new Intent(app, ShareContactActivity.class)));
        idle();
        ListView list = (ListView) share.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(rowOf(list, "username", "Carl"));
        Intent task;
        do {
            task = shadowOf(app).getNextStartedService();
        } while (task.getIntExtra("taskId", -1) != 52);
        assertEquals(PhoneBook.vcard("Carl"), task.getStringExtra("content"));
    }

    @Test
    public void aPhoneContactSharedFromItsDetailsCarriesItsVcard() throws Exception {
        Account me = signUp("+436641000001");
        Account bob = signUp("+436641000002");
        ListView phone = contactList(syncPhoneBook(me, bob, new String[][]{{"Bob", bob.phone}, {"Carl", "+436641000003"}}), "phone");
        shadowOf(phone).performItemClick(rowOf(phone, "username", "Carl"));
        idle();
        shown().onOptionsItemSelected(new RoboMenuItem(R.id.action_share_contact));
        assertEquals(PhoneBook.vcard("Carl"), shadowOf(main.get()).getNextStartedActivity().getStringExtra("content"));
    }

    /** A server call made with this account's credentials; the app's own stay as they were. */
    <T> T as(Account a, java.util.concurrent.Callable<T> call) throws Exception {
        AppConfiguration settings = new AppConfiguration(app);
        String username = settings.getString("username"), password = settings.getString("password");
        settings.put("username", a.username);
        settings.put("password", a.password);
        try {
            return call.call();
        } finally {
            settings.put("username", username);
            settings.put("password", password);
        }
    }

    /**
     * b sends a shake request to a, and a answers it with reply value 1, both with their own
     * credentials.
     */
    void befriend(final Account a, final Account b) throws Exception {
        as(b, () -> ServerClient.from(app).sendShakeRequest(a.id, StubServer.SITE, "hi"));
        as(a, () -> ServerClient.from(app).replyToShake(b.id, StubServer.SITE, 1));
    }

    /** Whether a text from one account to the other gets through. */
    boolean canSend(Account from, final Account to) throws Exception {
        final Message text = new Message();
        text.setContentType(1);
        text.setContent("hello".getBytes());
        return as(from, () -> ServerClient.from(app).sendMessage(new Chat(0, to.id, StubServer.SITE), text).isSuccess());
    }

    /** The user as the app stored it (task 7 fetches it). */
    User stored(Account a) throws Exception {
        startTask(7, "userId", a.id, "siteId", StubServer.SITE);
        runTasks();
        return ShakeItDatabase.getInstance(app).getUserByUserId(a.id, StubServer.SITE);
    }

    /** The contact settings of this user, opened from their profile's menu. */
    ContactSettingsFragment openContactSettings(User user) throws Exception {
        // The profile must be shown first because the settings item belongs to its menu.
        main.get().onShowUserProfile(user);
        runTasks();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        runTasks();
        return (ContactSettingsFragment) shown();
    }

    /**
     * Only sets a box checked; nothing here unchecks one.
     */
    void check(Fragment f, int box) {
        ((android.widget.CheckBox) f.getView().findViewById(box)).setChecked(true);
    }

    @Test
    public void aContactIsRemovedAndAUserBlockedThenUnblocked() throws Exception {
        Account me = signUp("+436641000001");
        Account bob = signUp("+436641000002");
        befriend(me, bob);
        use(me);
        User bobUser = stored(bob);
        assertTrue(bobUser.isContact());
        showTab(MainActivity.TAB_CONTACTS);
        ListView inApp = contactList((ContactsFragment) shown(), "shakeIt");
        int row = rowOf(inApp, "userId", String.valueOf(bob.id));
        // Item views exist only after populateItems, and the long click needs the row's view.
        shadowOf(inApp).populateItems();
        inApp.getOnItemLongClickListener().onItemLongClick(inApp, inApp.getChildAt(row), row, row);
        choose(R.id.conmenu_remove_contact);
        runTasks();
        assertFalse(as(me, () -> ServerClient.from(app).fetchUser(bob.id, StubServer.SITE)).isContact());
        assertFalse(ShakeItDatabase.getInstance(app).getUserByUserId(bob.id, StubServer.SITE).isContact());

        // bobUser was stored before the removal and is still enough to open his settings.
        ContactSettingsFragment settings = openContactSettings(bobUser);
        check(settings, R.id.chkContactLocked);
        settings.getView().findViewById(R.id.btnSave).performClick();
        runTasks();
        assertFalse(canSend(bob, me));

        main.get().onShowBlockedContacts();
        runTasks();
        ListView blocked = (ListView) shown().getView().findViewById(android.R.id.list);
        // The blocked list fills asynchronously, so the test waits for Bob's row before touching
        // it.
        driver.waitFor(() -> rowOf(blocked, "userId", String.valueOf(bob.id)) >= 0);
        shadowOf(blocked).populateItems();
        blocked.getChildAt(rowOf(blocked, "userId", String.valueOf(bob.id))).findViewById(R.id.btnUnblockUser).performClick();
        // Unblocking asks for confirmation, accepted with the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        assertTrue(canSend(bob, me));
    }

    @Test
    public void contactSettingsAreReadBackByTheOtherSide() throws Exception {
        final Account me = signUp("+436641000001");
        Account bob = signUp("+436641000002");
        final Message picture = new Message();
        picture.setContentType(3);
        as(bob, () -> {
            Pair<Long, Integer> file = ServerClient.from(app).createFile("a.jpg", 3, 3, 1, "image/jpeg");
            ServerClient.from(app).putPartOfFile(file.first, file.second, new byte[3]);
            // The message content is 12 bytes in little-endian order: the file's long id followed
            // by its int part, both as createFile returned them.
            picture.setContent(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(file.first).putInt(file.second).array());
            return ServerClient.from(app).sendMessage(new Chat(0, me.id, StubServer.SITE), picture);
        });
        use(me);
        showTab(MainActivity.TAB_CONTACTS);
        ContactSettingsFragment settings = openContactSettings(stored(bob));
        assertEquals("1", ((TextView) settings.getView().findViewById(R.id.countPicture)).getText().toString());
        check(settings, R.id.chkCanViewSexy);
        check(settings, R.id.chkContactLocked);
        settings.getView().findViewById(R.id.btnSave).performClick();
        runTasks();
        // The save reports success through a toast with the app's own string.
        assertEquals(app.getString(R.string.succes_updating_settings), ShadowToast.getTextOfLatestToast());

        // The settings are read back with Bob's credentials, so they are checked from his side.
        ContactSettings mine = as(bob, () -> ServerClient.from(app).pullContactSettingsRecord(me.id, StubServer.SITE));
        assertTrue(mine.isCanViewSexy() && mine.isContactLocked());
        assertFalse(canSend(bob, me));
    }

    /** The profile inside the top bar shown in the main container. */
    ProfileFragment profile() {
        return (ProfileFragment) shown().getChildFragmentManager().findFragmentByTag("ProfileFragment");
    }

    @Test
    public void anEditedOwnProfileIsSeenByAnotherUserWhoseVisitCounts() throws Exception {
        final Account me = signUp("+436641000001");
        final Account bob = signUp("+436641000002");
        use(me);
        showTab(MainActivity.TAB_PROFILE);
        View own = profile().getView();
        own.findViewById(R.id.imgLock).performClick();
        EditText firstName = (EditText) own.findViewById(R.id.txtFirstname);
        // A touch-up event is dispatched to the first-name field before its text is set.
        firstName.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        firstName.setText("Anna");
        ((EditText) own.findViewById(R.id.txtUsername)).setText("Anna B");
        main.get().tabHost.setCurrentTabByTag(MainActivity.TAB_CONTACTS);
        runTasks();
        // Switching tabs runs the tasks the profile started on leaving, and task 14's result must
        // be active.
        assertTrue(lastResult(14).isActive());

        use(bob);
        showTab(MainActivity.TAB_CONTACTS);
        main.get().onShowUserProfile(stored(me));
        runTasks();
        assertEquals("Anna", ((EditText) profile().getView().findViewById(R.id.txtFirstname)).getText().toString());
        assertEquals("Anna B", ((EditText) profile().getView().findViewById(R.id.txtUsername)).getText().toString());
        ArrayList<Triple<Long, Integer, Date>> visitors = as(me, () -> ServerClient.from(app).pullVisitors());
        // The newest visitor comes first in the list, and it must be Bob.
        assertEquals(Long.valueOf(bob.id), visitors.get(0).first);
    }

    @Test
    public void aNewBirthdateAloneReachesTheServer() throws Exception {
        final Account me = signUp("+436641000001");
        use(me);
        showTab(MainActivity.TAB_PROFILE);
        profile().getView().findViewById(R.id.imgLock).performClick();
        profile().onDateSet(null, 1985, Calendar.JUNE, 2);
        main.get().tabHost.setCurrentTabByTag(MainActivity.TAB_CONTACTS);
        runTasks();
        // The year is read in the default time zone, so only the year is compared.
        Profile stored = as(me, () -> ServerClient.from(app).pullProfile(me.id, StubServer.SITE));
        Calendar birth = Calendar.getInstance();
        birth.setTime(stored.getBirthDate());
        assertEquals(1985, birth.get(Calendar.YEAR));
    }

    /** A picture file as the image picker hands it back. */
    File picture(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Answers the image picker the screen started last with these picked files. */
    void pick(Intent result, File... files) throws Exception {
        // The last activity the screen started must be the image picker; any other started
        // activity fails here.
        Intent picker = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        // The picked files are returned as absolute paths in the "paths" extra of an OK result,
        // and the tasks the result starts are then run.
        result.putStringArrayListExtra("paths", paths);
        shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, result);
        runTasks();
    }

    /**
     * Calls the latest popup's listener directly with the item found by id; an id not in the menu
     * hands it null.
     */
    void choose(int item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void anAvatarIsChanged() throws Exception {
        Account me = signUp("+436641000001");
        final Account bob = signUp("+436641000002");
        use(me);
        showTab(MainActivity.TAB_PROFILE);
        shown().getView().findViewById(R.id.avatarAddLayout).performClick();
        choose(R.id.action_gallery);
        pick(new Intent(), picture("avatar.jpg"));
        User stored = ShakeItDatabase.getInstance(app).getUserByUserId(me.id, StubServer.SITE);
        assertTrue(new File(stored.getAvatarFilename()).length() > 0);
        assertNotNull(as(bob, () -> ServerClient.from(app).fetchUser(me.id, StubServer.SITE)).getAvatarId());
    }

    /** Adds a picture to the own profile through one category's add button ("P", "R" or "S"). */
    void addPicture(int addButton, String category, String title) throws Exception {
        profile().getView().findViewById(addButton).performClick();
        choose(R.id.action_gallery);
        ArrayList<String> descriptions = new ArrayList<>(), titles = new ArrayList<>();
        descriptions.add("");
        titles.add(title);
        pick(new Intent().putExtra("categoryChooserValues", category).putStringArrayListExtra("inputPictureDescriptions", descriptions)
                .putStringArrayListExtra("inputPictureNames", titles), picture(title + ".jpg"));
    }

    /** The picture grid a tap on a table of the shown profile opens. */
    GridView openPictures(int table) throws Exception {
        // The grid's cells only exist after populateItems, which callers need for getChildAt.
        profile().getView().findViewById(table).performClick();
        runTasks();
        GridView grid = (GridView) shown().getView().findViewById(R.id.gridview);
        shadowOf(grid).populateItems();
        return grid;
    }

    /**
     * Pulls the account's own pictures of the given type with its own credentials.
     */
    ArrayList<Triple<Picture, Long, Integer>> picturesOf(final Account a, final int type) throws Exception {
        return as(a, () -> ServerClient.from(app).pullPictures(a.id, StubServer.SITE, type));
    }

    @Test
    public void aPublicPictureIsAddedLikedByAnotherUserAndDeleted() throws Exception {
        Account me = signUp("+436641000001");
        Account bob = signUp("+436641000002");
        use(me);
        showTab(MainActivity.TAB_PROFILE);
        addPicture(R.id.publicAddLayout, "P", "Lake");
        assertEquals("Lake", picturesOf(me, 1).get(0).first.getTitle());

        use(bob);
        showTab(MainActivity.TAB_CONTACTS);
        main.get().onShowUserProfile(stored(me));
        runTasks();
        GridView grid = openPictures(R.id.tblPublicPictures);
        shadowOf(grid).performItemClick(0);
        runTasks();
        shadowOf(main.get()).clickMenuItem(R.id.action_likePicture);
        runTasks();
        assertEquals(Integer.valueOf(1), picturesOf(me, 1).get(0).first.getRating());

        use(me);
        showTab(MainActivity.TAB_PROFILE);
        grid = openPictures(R.id.tblPublicPictures);
        // The menu info a long press on the first cell would carry is made by hand and returned
        // from the item, since the fragment reads the selected cell from it.
        final ContextMenu.ContextMenuInfo cell = new AdapterView.AdapterContextMenuInfo(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        shown().onContextItemSelected(new RoboMenuItem(R.id.conmenu_remove_picture) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return cell;
            }
        });
        runTasks();
        assertTrue(picturesOf(me, 1).isEmpty());
    }

    @Test
    public void aSecretPictureRequestOpensBeforeTheOwnUserIsStored() throws Exception {
        Account me = signUp("+436641000003");
        Account bob = signUp("+436641000004");
        use(bob);
        User bobUser = stored(bob);
        new AppConfiguration(app).setLoginPair(new Pair<Long, Integer>(me.id, StubServer.SITE));
        open(new Intent(app, MainActivity.class));
        // The notification extras arrive through onNewIntent on an already open activity.
        main.newIntent(new Intent(app, MainActivity.class).putExtra("fromNotification", true)
                .putExtra("new_sexy_request", true).putExtra("user", bobUser));
        runTasks();
        assertTrue(shown() instanceof SexyRequestReplyFragment);
    }

    @Test
    public void aSecretPictureIsHiddenFromANonFriendUntilTheRequestIsAccepted() throws Exception {
        Account me = signUp("+436641000001");
        Account bob = signUp("+436641000002");
        use(me);
        showTab(MainActivity.TAB_PROFILE);
        addPicture(R.id.secretAddLayout, "S", "Secret");
        // The same database instance is kept across the use calls because they do not reset
        // singletons.
        ShakeItDatabase database = ShakeItDatabase.getInstance(app);

        use(bob);
        showTab(MainActivity.TAB_CONTACTS);
        main.get().onShowUserProfile(stored(me));
        runTasks();
        assertTrue(database.getProfilePictures(me.id, StubServer.SITE, 3).isEmpty());

        befriend(me, bob);
        main.get().onShowUserProfile(stored(me));
        runTasks();
        profile().getView().findViewById(R.id.tblSexyPictures).performClick();
        // Tapping the secret table as a friend asks for confirmation; accepting sends the request,
        // which by itself still reveals nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        assertTrue(database.getProfilePictures(me.id, StubServer.SITE, 3).isEmpty());

        use(me);
        // The owner opens the request as a notification would and accepts it on the reply screen.
        open(new Intent(app, MainActivity.class).putExtra("fromNotification", true)
                .putExtra("new_sexy_request", true).putExtra("user", stored(bob)));
        ((SexyRequestReplyFragment) shown()).getView().findViewById(R.id.btnAccept).performClick();
        runTasks();

        use(bob);
        main.get().onShowUserProfile(stored(me));
        runTasks();
        assertEquals("Secret", database.getProfilePictures(me.id, StubServer.SITE, 3).get(0).getTitle());
    }

    /**
     * Reads a private field of the running server by reflection, for state its public methods do
     * not expose.
     */
    Object serverField(String name) throws Exception {
        Field f = StubServer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(server);
    }
}
