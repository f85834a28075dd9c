/*
 * Runs the app's screens and ShakeItService against a StubServer in this JVM; a ServerClientTest
 * instance starts that server and supplies its register and smsCode helpers. setUp registers the
 * app's user "me", grants permissions, mounts external storage, creates the service and subscribes
 * Results to the default EventBus; tearDown reverses these and clears the ShakeItDatabase
 * singleton. Screens only record service intents in Robolectric's shadow application. runStarted
 * replays those intents into onStartCommand in order, and run idles the main looper until a
 * TaskResult for the intent's task id appears. Friends are registered separately and linked to me
 * by a shake request and a reply before moments or counts are checked.
 */
package at.g4g.shakeit.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TabHost;

import at.g4g.shakeit.CodeVerificationActivity;
import at.g4g.shakeit.ImagePickerActivity;
import at.g4g.shakeit.MainActivity;
import at.g4g.shakeit.MomentsExpandableListFragment;
import at.g4g.shakeit.R;
import at.g4g.shakeit.ReportAbuseActivity;
import at.g4g.shakeit.SettingsActivity;
import at.g4g.shakeit.TelephoneVerificationActivity;
import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.model.Moment;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jobs 5, 6 and 33-36 from the app's screens through ShakeItService to the stand-in server, all
 * in this JVM. The app's user is "me"; friends use a bare ServerClient (ServerClientTest's helper).
 */
@RunWith(RobolectricTestRunner.class)
public class MomentsAndSettingsTest {

    /**
     * Subscriber for the EventBus: greenrobot EventBus delivers posted events to public methods
     * named onEvent, by parameter type.
     */
    public static class Results {
        /**
         * A CopyOnWriteArrayList lets run iterate the results while onEvent adds to them, without
         * a ConcurrentModificationException.
         */
        final List<TaskResult> got = new CopyOnWriteArrayList<>();

        public void onEvent(TaskResult result) {
            got.add(result);
        }
    }

    /**
     * The helper that owns the StubServer, its log and the register and smsCode helpers; it is
     * started in setUp and stopped in tearDown.
     */
    private final ServerClientTest stand = new ServerClientTest();
    private final Results results = new Results();
    private Application app;
    private AppConfiguration me;
    /**
     * A ServerClient logged in as me, used to check the server's state directly, without going
     * through the service.
     */
    private ServerClient meRaw;
    private ServiceController<ShakeItService> service;
    /**
     * Incremented before every onStartCommand, so each replayed start gets its own start id.
     */
    private int startId;
    /** Destroyed after the test, so its loaders stop taking the event bus's updates in later tests. */
    private ActivityController<MainActivity> momentsScreen;

    @Before
    public void setUp() throws Exception {
        stand.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.RECEIVE_SMS", "android.permission.READ_SMS", "android.permission.READ_CONTACTS",
                "android.permission.GET_ACCOUNTS");
        // The tests that attach or pick pictures need external storage to report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        me = new AppConfiguration(app);
        // Registration stores my login pair and credentials in me, which the service and screens
        // then read.
        meRaw = stand.register(me, "+43670100");
        // Marks me as registered, the flag the start tests see after a finished registration.
        me.put("registered", "true");
        service = Robolectric.buildService(ShakeItService.class).create();
        // Results is subscribed only after the service exists, so it collects only results from
        // starts made by the tests.
        EventBus.getDefault().register(results);
    }

    @After
    public void tearDown() throws Exception {
        // Unsubscribing first keeps a later test's Results from getting events left over from this
        // one.
        EventBus.getDefault().unregister(results);
        if (momentsScreen != null)
            momentsScreen.pause().stop().destroy();
        stand.stop();
        // These steps close the database singleton and clear its static field, so the next test
        // opens a new database file.
        ShakeItDatabase.getInstance(app).close();
        Field instance = ShakeItDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void idle() {
        // Runs every task queued on the main looper, which is where posted results and loader
        // callbacks are handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one ShakeItService start and returns the result it posts. */
    private TaskResult run(Intent intent) throws Exception {
        // The task id comes from the intent; without one it is -1.
        int taskId = intent.getIntExtra("taskId", -1);
        // The list is cleared before the start, so a result left from an earlier start cannot be
        // returned.
        results.got.clear();
        service.get().onStartCommand(intent, 0, ++startId);
        // At most 1500 rounds of idling plus a 10 ms sleep, about 15 s, before the test fails.
        for (int i = 0; i < 1500; i++) {
            idle();
            // A result matches when its getCount equals the task id; results of other tasks are
            // ignored.
            for (TaskResult r : results.got)
                if (r.getCount() == taskId)
                    return r;
            Thread.sleep(10);
        }
        fail("task " + taskId + " posted no result");
        return null;
    }

    private TaskResult task(int taskId, Bundle extras) throws Exception {
        return run(Utils.createServiceIntent(app, taskId, extras));
    }

    /** Runs the service starts the screens made, in order; returns the last result of taskId. */
    private TaskResult runStarted(int taskId) throws Exception {
        TaskResult last = null;
        // getNextStartedService removes each recorded intent as it is read, so a second call sees
        // only starts made after the first. Intents for other services are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (ShakeItService.class.getName().equals(i.getComponent().getClassName())) {
                TaskResult r = run(i);
                // Every start is run for its side effects, but only the last result carrying
                // taskId is kept. The method returns null if no replayed start had that id.
                if (r.getCount() == taskId)
                    last = r;
            }
        return last;
    }

    private static void succeeded(TaskResult r) {
        // The error's text is the assertion message, so a failing task shows why it failed.
        assertNull(String.valueOf(r.getError()), r.getError());
        assertTrue(r.isActive());
    }

    private ServerClient friend(ServerClientTest.UserSettings settings, String phone) {
        ServerClient friend = stand.register(settings, phone);
        // After register, settings holds the friend's login pair; me holds mine.
        Pair<Long, Integer> f = settings.getLoginPair(), m = me.getLoginPair();
        // Me sends a shake request and the friend replies to it; each call must return 1, and
        // after that the two are contacts.
        assertEquals(1L, meRaw.sendShakeRequest(f.first, f.second, "hi"));
        assertEquals(1L, friend.replyToShake(m.first, m.second, 1));
        return friend;
    }

    private MainActivity mainOnMomentsTab() {
        // setup runs the activity up to resume. It is kept in momentsScreen so tearDown can
        // destroy it.
        momentsScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = momentsScreen.get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("moments");
        idle();
        return main;
    }

    private Moment onlyMoment(ServerClient viewer) {
        // A friend's feed holds at most one moment here. Null means it is empty, which is how the
        // delete is checked.
        ArrayList<Pair<Moment, ArrayList<Pair<Long, Integer>>>> feed = viewer.pullMoments(1L, 0, null, null);
        assertTrue(feed.size() <= 1);
        return feed.isEmpty() ? null : feed.get(0).first;
    }

    private Bundle momentExtras(long localId) {
        // The extras come from the locally stored moment: its server id and site id, plus the
        // local row id under "moment_id".
        Moment stored = ShakeItDatabase.getInstance(app).loadMoment(localId);
        Bundle extras = new Bundle();
        extras.putLong("momentId", stored.getMomentId());
        extras.putInt("momentSiteId", stored.getMomentSiteId());
        extras.putLong("moment_id", localId);
        return extras;
    }

    @Test
    public void momentWithPictureReachesAFriendIsCommentedLikedEditedAndDeleted() throws Exception {
        ServerClient friend = friend(new ServerClientTest.UserSettings("b"), "+43670200");
        MainActivity main = mainOnMomentsTab();
        MomentsExpandableListFragment feed = (MomentsExpandableListFragment) main.getFragmentManager().findFragmentById(R.id.container);
        File picture = new File(app.getCacheDir(), "sunset.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40×30 JPEG in the cache directory serves as the picture attached to the moment.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ((EditText) feed.getView().findViewById(R.id.txtMessage)).setText("Sunset");
        // The file is handed over as the image picker's result would hand it over.
        feed.onImagesPickedFromImagePicker(new ArrayList<>(Arrays.asList(picture)));
        feed.getView().findViewById(R.id.btnSend).performClick();
        // The send click only records service starts; runStarted replays them and must end with a
        // successful result for task 26.
        succeeded(runStarted(26));

        ArrayList<Pair<Moment, ArrayList<Pair<Long, Integer>>>> seen = friend.pullMoments(1L, 0, null, null);
        assertEquals(1, seen.size());
        Moment moment = seen.get(0).first;
        assertEquals("Sunset", moment.getText());
        Pair<Long, Integer> file = seen.get(0).second.get(0);
        FileInfo info = friend.fetchFileInfo(file.first, file.second);
        assertTrue(info.fileSize > 0);
        // Part 1 holds all of the file's bytes, so the small JPEG fits in a single part.
        assertEquals(info.fileSize.longValue(), friend.fetchFilePart(file.first, file.second, 1).length);

        assertTrue(friend.createComment(moment.getMomentId(), moment.getMomentSiteId(), "Nice") != null);
        assertTrue(friend.createLike(moment.getMomentId(), moment.getMomentSiteId()));

        // the own moments, as the profile opens them, fetch the comment and the like
        main.onShowOwnMoments(meRaw.fetchUser(me.getLoginPair().first, me.getLoginPair().second));
        idle();
        // Only the error is checked for this task, not isActive.
        assertNull(runStarted(56).getError());
        Cursor mine = ShakeItDatabase.getInstance(app).getUserMomentFeed(me.getLoginPair().first, me.getLoginPair().second, 10);
        assertTrue(mine.moveToFirst());
        // The friend's one like and one comment have reached the local feed row.
        assertEquals(1, mine.getInt(mine.getColumnIndex("likes")));
        assertEquals(1, mine.getInt(mine.getColumnIndex("comment_count")));
        long localId = mine.getLong(mine.getColumnIndex("_id"));
        // a tap on my Like button in the moment's row (task 30) adds my like
        View row = ((ExpandableListView) main.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.expandable_list)).getChildAt(0);
        // The touch coordinates are the button's window position minus the row's, which makes them
        // relative to the row; the extra 1 px lands inside the button.
        int[] at = new int[2], origin = new int[2];
        row.findViewById(R.id.btnLike).getLocationInWindow(at);
        row.getLocationInWindow(origin);
        // A DOWN followed by an UP at the same point forms a tap on the button.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] - origin[0] + 1, at[1] - origin[1] + 1, 0));
        idle();
        succeeded(runStarted(30));
        // The moment now has two likes, the friend's and mine.
        assertEquals(2, onlyMoment(friend).getNumberOfLikes());
        // the moment opened alone (onShowMoment) shows its comment
        main.onShowMoment(localId);
        idle();
        // In the single-moment view the fragment's root view is itself the list. The test then
        // waits for one group, the moment, with two child rows.
        final ExpandableListView one = (ExpandableListView) main.getFragmentManager().findFragmentById(R.id.container).getView();
        // its rows: the comment and the input for the next one
        waitFor(() -> one.getExpandableListAdapter().getGroupCount() == 1 && one.getExpandableListAdapter().getChildrenCount(0) == 2);

        Bundle edit = momentExtras(localId);
        edit.putString("content", "Sunrise");
        // Task 79 sends the new text from "content", and the friend then sees it in place of
        // "Sunset".
        succeeded(task(79, edit));
        assertEquals("Sunrise", onlyMoment(friend).getText());

        // Task 27 with the same ids removes the moment from both the server and the local feed.
        succeeded(task(27, momentExtras(localId)));
        assertNull(onlyMoment(friend));
        assertFalse(ShakeItDatabase.getInstance(app).getUserMomentFeed(me.getLoginPair().first, me.getLoginPair().second, 10).moveToFirst());
    }

    private void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times, idling and sleeping 10 ms each round.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        // The condition is checked once more and asserted, so a timeout fails the test instead of
        // returning quietly.
        assertTrue(condition.call());
    }

    @Test
    public void commentOnMyMomentCountsInMyNewLikesAndCommentsBadge() throws Exception {
        ServerClient friend = friend(new ServerClientTest.UserSettings("c"), "+43670300");
        Bundle token = new Bundle();
        token.putString("gcmtoken", "token-me");
        // Task 2 registers "token-me" as my push token; the /push query below reads the server's
        // pushes for that token.
        succeeded(task(2, token));
        Bundle post = new Bundle();
        post.putString("message", "Hello");
        post.putBoolean("canComment", true);
        succeeded(task(26, post));
        Moment moment = onlyMoment(friend);
        assertTrue(friend.createComment(moment.getMomentId(), moment.getMomentSiteId(), "Hi") != null);

        // the stand-in's pushes for me about moments reach the push service, bound to ShakeItService
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShakeItService.class), service.get().onBind(null));
        // The bind shadow set just above hands GcmIntentService the binder of the ShakeItService
        // instance the tests already drive.
        GcmIntentService push = Robolectric.buildService(GcmIntentService.class).create().get();
        idle();
        // The server's /push endpoint returns a JSON array of objects. Each object is copied into
        // a Bundle of string values, the form a push message arrives in.
        JSONArray pushes = new JSONArray(IOUtils.toString(new URL("http://127.0.0.1:" + stand.server.port() + "/push?token=token-me"), "UTF-8"));
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject json = pushes.getJSONObject(i);
            Bundle data = new Bundle();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.putString(key, json.getString(key));
            }
            // Only pushes whose type starts with "new_moment" are delivered to the push service.
            if (data.getString("push_type").startsWith("new_moment"))
                push.onMessageReceived("stand-in", data);
        }
        // The friend's one comment raises my commentLikesBadgeCount to 1.
        assertEquals(Integer.valueOf(1), me.getInteger("commentLikesBadgeCount"));

        final Fragment shown = mainOnMomentsTab().getFragmentManager().findFragmentById(R.id.container);
        // With that badge set, the moments tab's fragment is created with "mode" 4, and its list
        // then shows my one moment.
        assertEquals(4, shown.getArguments().getInt("mode"));
        waitFor(() -> ((ExpandableListView) shown.getView().findViewById(R.id.expandable_list)).getExpandableListAdapter().getGroupCount() == 1);
    }

    private PreferenceFragment settingsPage(String page) {
        // The "page" extra selects the preference fragment, which is added under that page name as
        // its tag.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("page", page)).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag(page);
    }

    @Test
    public void settingsPagesFromTheMenuSetTheServerSaveANotificationSettingAndCountTheFriends() throws Exception {
        // Me starts out pointed at port 1. Later service starts reach the StubServer only if the
        // change listener stores the new address.
        me.put("server_hostname", "127.0.0.1:1");
        Preference server = settingsPage("developer_option").findPreference("server_hostname");
        // The listener is called directly, as the preference screen would call it when the value
        // is edited.
        server.getOnPreferenceChangeListener().onPreferenceChange(server, "127.0.0.1:" + stand.server.port());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // The settings menu item opens SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("page", "notifications")).setup();
        PreferenceFragment page = (PreferenceFragment) settings.get().getFragmentManager().findFragmentByTag("notifications");
        Preference type = page.findPreference("notification_type");
        type.getOnPreferenceChangeListener().onPreferenceChange(type, "3");
        // The recorded starts are replayed only after the settings screen has been paused and
        // stopped.
        settings.pause().stop();
        succeeded(runStarted(25));
        // The server now reports notification type 3 for me.
        assertEquals(3, meRaw.pullNotificationSettings().getType());

        friend(new ServerClientTest.UserSettings("b"), "+43670200");
        PreferenceFragment usage = settingsPage("usage_statistic");
        succeeded(runStarted(84));
        idle();
        // The title is the string resource with the contact count appended and no separator; the
        // one friend gives a count of 1.
        assertEquals(app.getString(R.string.number_of_contacts) + 1, usage.findPreference("button_number_of_contacts").getTitle().toString());
    }

    @Test
    public void chatBackgroundPickedAgainInThePickerIsTheSecondPicture() throws Exception {
        PreferenceFragment chat = settingsPage("chat_settings");
        Preference background = chat.findPreference("chat_bg");
        background.getOnPreferenceClickListener().onPreferenceClick(background);
        // The picker is started with the intent the chat_bg click recorded, and its result is
        // later handed back against that same intent.
        Intent pick = shadowOf(chat.getActivity()).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        for (int i = 0; i < 2; i++) {
            // The first round answers the picker's own first request. The second round opens the
            // popup from the main picture and chooses the gallery, which makes a new request.
            if (i == 1) {
                picker.findViewById(R.id.imgMainPicked).performClick();
                PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_attach_gallery));
            }
            // Each round writes its own JPEG, bg0 then bg1, and returns it with its round number
            // as the selected index.
            File picture = new File(app.getCacheDir(), "bg" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The answer goes to the picker's most recent request for a result.
            shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(picture.getAbsolutePath())))
                            .putExtra("selectedPictureIndexes", new ArrayList<>(Arrays.asList(i))));
        }
        // Confirming ends the picker; its result code and intent are then handed back to the
        // settings screen for the original pick.
        shadowOf(picker).clickMenuItem(R.id.action_confirm);
        shadowOf(chat.getActivity()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The chat settings' title holds the chosen background's file path, and that file must
        // exist.
        assertTrue(new File(ShakeItDatabase.getInstance(app).getChatSettings().getTitle()).exists());
    }

    @Test
    public void phoneNumberChangedWithTheCodeFromTheServersLog() throws Exception {
        PreferenceFragment account = settingsPage("account");
        Preference change = account.findPreference("button_change_telephonenumber");
        change.getOnPreferenceClickListener().onPreferenceClick(change);
        Intent verification = shadowOf(account.getActivity()).getNextStartedActivity();
        assertEquals(TelephoneVerificationActivity.class.getName(), verification.getComponent().getClassName());
        // Type 1 is the number-change variant of the verification screen.
        assertEquals(1, verification.getIntExtra("type", 0));

        // what the verification screen (type 1) sends, then returns to the settings page
        Bundle numbers = new Bundle();
        numbers.putString("oldTelephoneNumber", "+43670100");
        numbers.putString("telephoneNumber", "+43670999");
        // Task 87 gets the old and new number, as the verification screen would send them.
        succeeded(task(87, numbers));
        // Returning the new number to the settings page starts the code step, marked by the
        // changeNumber extra.
        account.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("phoneNumber", "+43670999"));
        Intent codeStep = shadowOf(account.getActivity()).getNextStartedActivity();
        assertTrue(codeStep.getBooleanExtra("changeNumber", false));

        // The code the server logged for the new number is put straight into the intent as
        // authCode.
        codeStep.putExtra("authCode", stand.smsCode("+43670999"));
        CodeVerificationActivity code = Robolectric.buildActivity(CodeVerificationActivity.class, codeStep).setup().get();
        // The view argument is null because the handler is called directly.
        code.onBtnVerifyCode(null);
        succeeded(runStarted(88));
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
        // After task 88 the server knows the new number and no longer knows the old one.
        assertTrue(meRaw.checkRegistration("+43670999"));
        assertFalse(meRaw.checkRegistration("+43670100"));
    }

    @Test
    public void deletedAccountClearsTheLocalData() throws Exception {
        PreferenceFragment account = settingsPage("account");
        Preference delete = account.findPreference("button_delete_own_account");
        // Clicking delete opens a confirmation dialog, and its positive button is pressed next.
        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        succeeded(runStarted(89));
        // The ActivityManager shadow records that the app's user data was cleared.
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
        // The account is gone from the server, so my stored credentials no longer log in.
        assertFalse(meRaw.login());
    }

    @Test
    public void abuseReportedOnAMessageReachesTheServer() throws Exception {
        // The report concerns content type 2, object 77 on site 1, as the screen receives them in
        // its intent.
        Intent report = new Intent(app, ReportAbuseActivity.class).putExtra("contentType", 2).putExtra("objectId", 77L).putExtra("siteId", 1);
        Activity screen = Robolectric.buildActivity(ReportAbuseActivity.class, report).setup().get();
        ((EditText) screen.findViewById(R.id.txtReportDescription)).setText("spam");
        screen.findViewById(R.id.btnSendReport).performClick();
        succeeded(runStarted(32));
        // The server's log shows the reportAbuse call and the 0 it answered.
        assertTrue(stand.log.toString().contains("reportAbuse -> 0"));
    }

    @Test
    public void addOnPurchaseIsAnsweredUnpaid() throws Exception {
        Bundle purchase = new Bundle();
        purchase.putInt("addonId", 1);
        purchase.putByteArray("signature", new byte[]{1, 2, 3});
        // Task 48 gets the add-on id and a signature.
        TaskResult result = task(48, purchase);
        assertNull(result.getError());
        // The task reports no error but is not active, so the purchase is not treated as paid.
        assertFalse(result.isActive());
    }
}
