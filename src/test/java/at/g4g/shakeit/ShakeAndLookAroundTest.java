/*
 * Drives MainActivity under Robolectric through shaking, look-around, friend requests and position
 * tracking, while every other user registers and acts through its own ServerClient against a
 * StubServer started fresh for each test. setUp builds that server, a shadowed accelerometer and
 * GPS provider, the phone's own account and one ShakeItService whose binder answers the activity's
 * bindService; startMain then creates the activity. The helpers idle, waitFor and waitForTasks
 * feed started-service intents into that one service and idle the main looper until the app's
 * AsyncTask pool and the service queue are empty. Pushes reach the phone only when a test calls
 * deliverPushes, and useAccount hands the phone's settings to another user.
 */
package at.g4g.shakeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.model.Checkin;
import at.g4g.shakeit.services.GcmIntentService;
import at.g4g.shakeit.services.ServerClient;
import at.g4g.shakeit.services.ShakeItService;
import at.g4g.shakeit.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * Jobs 9–14 driven from MainActivity's shake and look-around tabs. The app is one user's phone;
 * the other users act through their own ServerClient against the stand-in server, as their phones
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeAndLookAroundTest {

    /**
     * Base position of the phone under test, with other accounts placed at offsets from it: 0.009
     * degrees of latitude is about 1 km, and at this latitude about 0.0135 degrees of longitude is
     * 1 km, so LNG + 0.2 lies about 15 km east.
     */
    static final double LAT = 48.2082, LNG = 16.3738;

    /**
     * Collects everything the stub server prints, including the SMS codes the Account constructor
     * reads back; setUp wraps it in a PrintStream with auto-flush on.
     */
    final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    Application app;
    StubServer server;
    ShakeItService service;
    ActivityController<MainActivity> controller;
    MainActivity main;
    /**
     * The phone's own account, built on the unprefixed application context; useAccount later
     * overwrites these same settings.
     */
    Account me;

    /** A user of the stand-in: the app's own settings for the phone under test, others' apart. */
    class Account {
        final AppConfiguration settings;
        final ServerClient client;
        final long id;
        final String name, phone;

        Account(String prefix, String name, String phone, double lat, double lng) {
            this(prefix, name, phone, lat, lng, 1);
        }

        /** gender as the registration form sends it: 1 man, 2 woman. */
        Account(String prefix, String name, String phone, double lat, double lng, int gender) {
            // With a prefix, every preferences file name gets it in front (prefix "bob" turns a
            // file "x" into "bobx"), so each other user's AppConfiguration keeps its own values
            // apart from the phone's.
            Context context = prefix == null ? app : new ContextWrapper(app) {
                @Override
                public SharedPreferences getSharedPreferences(String file, int mode) {
                    return super.getSharedPreferences(prefix + file, mode);
                }
            };
            settings = new AppConfiguration(context);
            // Points this user's client at the stub server, whose port is read back from the
            // server because setUp creates it with 0.
            settings.put("server_hostname", "127.0.0.1:" + server.port());
            client = new ServerClient(settings, null, 1, app);
            this.name = name;
            this.phone = phone;
            client.startAccountCreation(new byte[0], new byte[0], phone, "token");
            // Pattern.quote is needed because the number starts with "+", a regex quantifier; the
            // log is shared by all accounts, so the phone number in the pattern is what picks this
            // account's code.
            Matcher m = Pattern.compile("SMS to " + Pattern.quote(phone) + ": authentication code (\\d+)").matcher(serverLog.toString());
            assertTrue(m.find());
            // The returned pair holds the password in first and the username in second, as the two
            // puts below store them.
            Pair<String, String> credentials = client.attemptAccountCreation(m.group(1), name, gender, "hello", new Date(90, 0, 1), phone, "en");
            settings.put("username", credentials.second);
            settings.put("password", credentials.first);
            settings.put("registered", "true");
            // The id comes from the login pair in the settings, so it has to follow the username
            // and password puts.
            id = settings.getLoginPair().first;
            // The phone number doubles as the push token, which is the key deliverPushes later
            // asks the server for.
            client.registerNotificationToken(phone);
            client.updatePosition(lat, lng);
        }

        /** The pushes the stand-in holds for this phone, as the push service would hand them over. */
        void deliverPushes() throws Exception {
            // Reads the pushes held for this token as a JSON array of flat objects.
            InputStream in = new URL("http://127.0.0.1:" + server.port() + "/push?token=" + phone).openStream();
            JSONArray pushes = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
            GcmIntentService gcm = Robolectric.buildService(GcmIntentService.class).create().get();
            // Runs any service intents started while the service was created before the first
            // message arrives.
            idle();
            for (int i = 0; i < pushes.length(); i++) {
                JSONObject push = pushes.getJSONObject(i);
                Bundle data = new Bundle();
                // Copies each key of the push into the Bundle as a string, the shape
                // onMessageReceived gets here.
                for (java.util.Iterator<String> keys = push.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.putString(key, push.getString(key));
                }
                gcm.onMessageReceived("server", data);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server per test, so accounts, shakes and pushes never carry over between tests.
        server = new StubServer(0, new PrintStream(serverLog, true));
        // Drops any database singleton left from an earlier test before this test's application
        // uses it.
        resetDatabase();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Registers an accelerometer so getDefaultSensor in shakePhone finds one and the app's
        // sensor listener can be fed events.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The null prefix makes this the account stored in the app's own preferences.
        me = new Account(null, "Anna", "+436641000001", LAT, LNG);
        me.settings.put("latitude", (float) LAT);
        me.settings.put("longitude", (float) LNG);
        me.settings.put("canUpdatePosition", true);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("tutorial_activate_shakeme", false).putBoolean("tutorial_activate_look_around", false).commit();
        service = Robolectric.buildService(ShakeItService.class).create().get();
        // Makes the activity's bindService return this same instance's binder, so bound calls and
        // the onStartCommand calls in idle reach one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShakeItService.class), service.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // controller stays null in tests that never start the activity, and
        // appClosedRightAfterADistanceButtonPress sets it back to null after destroying it itself.
        if (controller != null)
            controller.pause().stop().destroy();
        server.stop();
        // Clears the singleton again so the next test gets a database opened with its own
        // application.
        resetDatabase();
    }

    static void resetDatabase() throws Exception {
        // Sets the static field "instance" to null by reflection; the next
        // ShakeItDatabase.getInstance call then has no earlier object to reuse.
        Field instance = ShakeItDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    void startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    /** Runs what the screens asked of ShakeItService and lets the main thread catch up. */
    void idle() {
        // Takes each started-service intent off the queue; only those aimed at ShakeItService are
        // run, all others are dropped, and each gets start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (ShakeItService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
        // Idling the looper can start further services; those wait for the next idle call, which
        // waitFor supplies on each round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds (background tasks and loaders run on their own threads). */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 60 seconds, idling before each check so the main thread can
        // take results that background threads post.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.call())
                return;
        }
        // The fragment on screen is added to the failure message to show where the flow stopped.
        throw new AssertionError("timed out, showing " + (main == null ? null : shown()));
    }

    void waitForTasks() throws Exception {
        // AsyncTask here is the app's own class in this package, and its executor must be a
        // ThreadPoolExecutor for the active count and queue checks.
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.executor;
        // Done only when no task runs, none is queued and no service intent waits for idle to run
        // it.
        waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty() && shadowOf(app).peekNextStartedService() == null);
    }

    /** The screen on top: in the shake or look-around container, or over the tabs. */
    Fragment shown() {
        Fragment tab = main.getFragmentManager().findFragmentById(R.id.container);
        // In the look-around tab the screen that matters is the child in fragment_content, not the
        // container itself.
        return tab instanceof LookAroundContainerFragment ? tab.getChildFragmentManager().findFragmentById(R.id.fragment_content) : tab;
    }

    void click(int id) {
        // performClick returns true only if a click listener was attached, so this also asserts
        // the button does something.
        assertTrue(shown().getView().findViewById(id).performClick());
        idle();
    }

    void shakePhone() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Two readings 150 ms apart, the second 120 larger on the x axis than the first, make the
        // sudden jump that reaches the app's listeners as a shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 0}).build());
        Thread.sleep(150);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{120, 0, 0}).build());
    }

    /** The app's user and another one shake at the same time 300 m apart. */
    Account shakeTogether() throws Exception {
        // 0.0027 degrees of latitude north is about 0.0027 × 111 km, roughly 300 m.
        final Account bob = new Account("bob", "Bob", "+436641000002", LAT + 0.0027, LNG);
        startMain();
        assertTrue(shown() instanceof ShakeItFragment);
        ExecutorService other = Executors.newSingleThreadExecutor();
        shakePhone();
        idle();
        // Bob's shake runs on its own thread, so the test thread can keep idling the app while
        // Bob's call is still open.
        Future<Checkin> bobsMatch = other.submit(() -> bob.client.sendShake("ud"));
        waitFor(() -> shown() instanceof ShakeResultFragment);
        // The match Bob's phone gets back must name Anna, proving the server paired the two shakes
        // both ways.
        assertEquals(me.id, bobsMatch.get().getUserId());
        return bob;
    }

    @Test
    public void twoUsersShakingTogetherAreShownEachOther() throws Exception {
        shakeTogether();
        assertEquals("Bob", ((TextView) shown().getView().findViewById(R.id.txtUsername)).getText().toString());
        // The 300 m from shakeTogether must show up in the card's location text.
        assertTrue(((TextView) shown().getView().findViewById(R.id.txtLocation)).getText().toString().contains("300m"));
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
    public void theSomeoneShookYouCardClosedWithBackShowsTheShakeTabWithItsCard() throws Exception {
        shakeTogether();
        // The intent of the "someone shook you" notification (ShowNotificationBroadcastReceiver).
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("fromNotification", true)
                .putExtra("someone_has_shaked_you", true).putExtra("user", shown().getArguments().getSerializable("user")));
        // The card from the notification is placed in the activity's container over the tabs, so
        // the top-level container is checked, not shown.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof ShakeResultFragment);
        main.onBackPressed();
        // The framework's Activity.onBackPressed pops the activity's back stack first.
        assertTrue(main.getFragmentManager().popBackStackImmediate());
        idle();
        // The card in the shake tab under the popped one must be visible again, not merely
        // present.
        assertTrue(shown() instanceof ShakeResultFragment && shown().getView().isShown());
        assertEquals("Bob", ((TextView) shown().getView().findViewById(R.id.txtUsername)).getText().toString());
    }

    @Test
    public void aUserOutsideTheOthersShakeFilterIsNotMatched() throws Exception {
        Account bob = new Account("bob", "Bob", "+436641000002", LAT + 0.0027, LNG);
        startMain();
        // Anna's own filter is set to women only; Bob's account was created with the default
        // gender 1, a man.
        shadowOf(main).clickMenuItem(R.id.action_filter);
        idle();
        shown().getView().findViewById(R.id.radioFemale).performClick();
        click(R.id.btnSave);
        waitFor(() -> shown() instanceof ShakeItFragment);
        // Set after the filter is saved and before either shake, so both shakes fall under a 2000
        // ms window.
        server.shakeWindowMillis = 2000;
        shakePhone();
        idle();
        // With Anna's filter excluding Bob, his shake is answered with no match.
        assertNull(bob.client.sendShake("ud"));
        waitForTasks();
        // Anna's phone must still show the shake screen after all background work, not a result
        // card.
        assertTrue(shown() instanceof ShakeItFragment);
    }

    @Test
    public void friendRequestFromTheResultCardAcceptedOpensAChatForBoth() throws Exception {
        Account bob = shakeTogether();
        click(R.id.btnSendShake);
        // The request form opens inside the result card, in its child fragment_container.
        waitFor(() -> shown().getChildFragmentManager().findFragmentById(R.id.fragment_container) instanceof SendShakeRequestFragment);
        View request = shown().getChildFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ((EditText) request.findViewById(R.id.txtMessage)).setText("Coffee?");
        assertTrue(request.findViewById(R.id.btnSendShake).performClick());
        waitForTasks();

        // Bob's phone: the notification of the request opens its reply screen, where he accepts.
        Pair<Long, Integer> mine = me.settings.getLoginPair();
        useAccount(bob);
        bob.deliverPushes();
        // The first notification on the phone is the one raised by the request push; its
        // PendingIntent's saved intent is what a tap would start.
        Intent opened = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("Coffee?", opened.getStringExtra("message"));
        controller.newIntent(opened);
        waitFor(() -> shown() instanceof ShakeItReplyFragment);
        click(R.id.btnAccept);
        waitForTasks();
        // The phone's database is shared by both accounts, so Bob's acceptance shows up here as a
        // chat with Anna's id.
        assertNotNull(ShakeItDatabase.getInstance(app).findChatByTypeAndUser(me.id, StubServer.SITE, 0));

        // Anna's phone learns of the acceptance by push.
        useAccount(me);
        // Puts back the login pair read before the hand-over, since useAccount(bob) overwrote it
        // in me.settings.
        me.settings.setLoginPair(mine);
        me.deliverPushes();
        // Anna's chat with Bob is created only once the acceptance push is delivered.
        assertNotNull(ShakeItDatabase.getInstance(app).findChatByTypeAndUser(bob.id, StubServer.SITE, 0));
    }

    /** Hands the phone to another account (the settings the server client signs in with). */
    void useAccount(Account account) {
        // Only the phone's own settings are changed; the given account's settings are read and
        // left as they were.
        me.settings.put("username", account.settings.getString("username"));
        me.settings.put("password", account.settings.getString("password"));
        me.settings.setLoginPair(account.settings.getLoginPair());
    }

    void openLookAround() throws Exception {
        startMain();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("lookaround");
        waitFor(() -> shown() instanceof LookAroundFragment);
    }

    /** 100 km to 5 km: four steps down. */
    void distanceDownTo5Km() {
        for (int i = 0; i < 4; i++)
            click(R.id.btnDistanceMinus);
    }

    @Test
    public void lookAroundListsUsersWithinTheChosenDistanceOnly() throws Exception {
        // 0.018 degrees of latitude is about 2 km, and 0.2 degrees of longitude here about 14.8
        // km, so only Nora is inside 5 km.
        Account near = new Account("near", "Nora", "+436641000003", LAT + 0.018, LNG);   // 2 km north
        Account far = new Account("far", "Fred", "+436641000004", LAT, LNG + 0.2);       // 15 km east
        openLookAround();
        distanceDownTo5Km();
        String distance = ((TextView) shown().getView().findViewById(R.id.txtDistance)).getText().toString();
        assertTrue(distance, distance.endsWith(" 5km"));
        final ViewGroup radar = (ViewGroup) shown().getView().findViewById(R.id.coordinateLayout);
        // Both users get an indicator; the distance limit hides Fred's instead of leaving it out.
        waitFor(() -> radar.getChildCount() == 2);
        assertEquals(View.VISIBLE, indicator(radar, near.id).getVisibility());
        assertEquals(View.GONE, indicator(radar, far.id).getVisibility());
    }

    @Test
    public void appClosedRightAfterADistanceButtonPress() throws Exception {
        openLookAround();
        click(R.id.btnDistanceMinus);
        // Destroys the activity just after the press, and the next line lets three seconds of
        // delayed main-thread work run against it; the test passes if nothing throws.
        controller.pause().stop().destroy();
        // Set to null so tearDown does not destroy the activity a second time.
        controller = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void lookAroundFilteredOnMenLeavesOutAWomanWithinTheDistance() throws Exception {
        Account max = new Account("max", "Max", "+436641000005", LAT + 0.009, LNG);               // 1 km north
        // Gender 2 registers Wanda as a woman, 0.018 degrees south, within the default distance.
        new Account("wanda", "Wanda", "+436641000006", LAT - 0.018, LNG, 2);                     // 2 km south
        openLookAround();
        shadowOf(main).clickMenuItem(R.id.action_filter);
        idle();
        shown().getView().findViewById(R.id.radioMale).performClick();
        main.onBackPressed();
        // Back must close the filter screen and not the activity.
        assertFalse(main.isFinishing());
        waitForTasks();
        final ViewGroup radar = (ViewGroup) shown().getView().findViewById(R.id.coordinateLayout);
        // The gender filter leaves Wanda out of the radar entirely, unlike the distance limit,
        // which only hides an indicator.
        waitFor(() -> radar.getChildCount() == 1);
        assertEquals(View.VISIBLE, indicator(radar, max.id).getVisibility());
    }

    @Test
    public void aPositionPickedOnTheMapListsUsersNearItOnly() throws Exception {
        new Account("near", "Nora", "+436641000003", LAT + 0.018, LNG);                          // 2 km north
        // 0.108 degrees of longitude is about 0.108 × 74.2 km, roughly 8 km east at this latitude.
        Account east = new Account("east", "Eric", "+436641000004", LAT, LNG + 0.108);           // 8 km east
        openLookAround();
        distanceDownTo5Km();
        // Lets three seconds of delayed work from the distance presses run before the map opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForTasks();
        // The map spans 20 km: a tap at nine tenths of its width picks the place 8 km east.
        shadowOf(main).clickMenuItem(R.id.showMap);
        idle();
        View map = shown().getView().findViewById(R.id.mapView);
        // Trace: the map is centred on Anna and 20 km wide, so 0.9 of its width is 0.4 × 20 = 8 km
        // east, Eric's place; Nora is then about √(2² + 8²) ≈ 8.2 km away, outside 5 km.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() * 0.9f, map.getHeight() / 2f, 0));
        click(R.id.btnSave);
        waitForTasks();
        final ViewGroup radar = (ViewGroup) shown().getView().findViewById(R.id.coordinateLayout);
        // One indicator, Eric's, shows that the search moved to the picked place rather than
        // staying around Anna.
        waitFor(() -> radar.getChildCount() == 1 && ((Long) east.id).equals(radar.getChildAt(0).getTag(R.id.user_id)));
        assertEquals(View.VISIBLE, radar.getChildAt(0).getVisibility());
    }

    static View indicator(ViewGroup radar, long userId) {
        for (int i = 0; i < radar.getChildCount(); i++)
            if (((Long) userId).equals(radar.getChildAt(i).getTag(R.id.user_id)))
                return radar.getChildAt(i);
        throw new AssertionError("no indicator for " + userId);
    }

    @Test
    public void lookAroundRequestRepliedNotNow() throws Exception {
        // 0.01 degrees north is about 1.1 km from Anna.
        Account bob = new Account("bob", "Bob", "+436641000002", LAT + 0.01, LNG);
        startMain();
        // Bob sends the look-around request straight through his client, the way his phone would.
        assertTrue(bob.client.sendShakeRequest2(me.id, StubServer.SITE, "Hi there"));
        me.deliverPushes();
        Intent opened = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        controller.newIntent(opened);
        waitFor(() -> shown() instanceof LookAroundReplyFragment);
        assertEquals("Hi there", ((TextView) shown().getView().findViewById(R.id.txtMessage)).getText().toString());
        click(R.id.btnNotNow);
        waitForTasks();
        assertFalse(shown() instanceof LookAroundReplyFragment);
        // After "not now" the server holds no open request for Anna and the phone has no chat with
        // Bob.
        assertTrue(me.client.pullLookAroundRequests().isEmpty());
        assertNull(ShakeItDatabase.getInstance(app).findChatByTypeAndUser(bob.id, StubServer.SITE, 0));
        // Not blocked: Bob may ask again.
        assertTrue(bob.client.sendShakeRequest2(me.id, StubServer.SITE, "Later?"));
    }

    @Test
    public void trackingSwitchedOnLessThanTwoHoursAgoStaysOn() throws Exception {
        // Starting with tracking off makes the shake screen offer to switch it on.
        me.settings.put("canUpdatePosition", false);
        startMain();
        // The shake screen offers to switch tracking on when it is off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForTasks();
        // Accepting the offer switches tracking on, which the rest of the test counts as switched
        // on just now.
        assertTrue(me.settings.getBoolean("canUpdatePosition"));

        // A long press on the context area asks to switch tracking off; with tracking switched on
        // under two hours ago, it stays on.
        assertTrue(shown().getView().findViewById(R.id.linearLayoutContext).performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForTasks();
        assertTrue(me.settings.getBoolean("canUpdatePosition"));

        // Switched off in the settings, leaving them tells how long to wait.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("page", "chat_settings")).setup();
        Preference tracking = ((PreferenceFragment) settings.get().getFragmentManager().findFragmentByTag("chat_settings"))
                .findPreference("turn_on_position_tracking");
        // The listener is called directly with "false", as if the switch had been turned off.
        tracking.getOnPreferenceChangeListener().onPreferenceChange(tracking, "false");
        settings.pause().stop();
        // Leaving the settings screen toasts how long is still to wait, and tracking stays on.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.turn_tracking_change_time)));
        assertTrue(me.settings.getBoolean("canUpdatePosition"));

        // Three hours later it can.
        me.settings.put("updatePositionTime", System.currentTimeMillis() - 3 * 3600 * 1000L);
        assertTrue(shown().getView().findViewById(R.id.linearLayoutContext).performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForTasks();
        // Now the same long press and confirm switch tracking off.
        assertFalse(me.settings.getBoolean("canUpdatePosition"));
    }
}
