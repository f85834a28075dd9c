package at.g4g.shakeit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import at.g4g.shakeit.services.AccountService;
import at.g4g.shakeit.services.ShakeItService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;

/**
 * Walks the app under Robolectric as a user would: opens the activities the app starts, hands
 * their results back, runs the ShakeItService tasks the app starts (one service instance, also
 * bound for LoginActivity), reads SMS codes from the stand-in server's log and, when screens is
 * set, saves a PNG of each screen it shows.
 */
class AppDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final Supplier<String> serverLog;
    final ShakeItService service;
    final Map<Activity, Object[]> startedBy = new HashMap<>();
    final List<ActivityController<?>> opened = new ArrayList<>();
    File screens = null;
    int startId = 0, shots = 0;

    AppDriver(String server, Supplier<String> serverLog) {
        this.serverLog = serverLog;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_hostname", server).commit();
        shadowApp.grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(ShakeItService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, ShakeItService.class), service.onBind(null));
    }

    /** The launcher activity, once the Google account it asks for is picked and its token fetched. */
    SplashActivity splash() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = show(open(Robolectric.buildActivity(SplashActivity.class, launch)), "splash");
        IntentForResult picker = shadowOf(splash).getNextStartedActivityForResult();
        shadowOf(splash).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "tester@example.com"));
        waitFor(() -> splash.authToken != null);
        return splash;
    }

    /** Opens the activity the app started last (from activity from), once it is started, and shows it. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T next(Activity from, String screen) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        Class<T> type = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
        T activity = open(Robolectric.buildActivity(type, started.intent));
        startedBy.put(activity, new Object[]{from, started.intent});
        return show(activity, screen);
    }

    /** Waits until activity finishes and hands its result to the activity that started it. */
    void back(Activity activity) {
        waitFor(activity::isFinishing);
        Object[] by = startedBy.get(activity);
        shadowOf((Activity) by[0]).receiveResult((Intent) by[1], shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
    }

    <T extends Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        return controller.setup().get();
    }

    /** Destroys the activities opened, so none is left for a later test's main looper. */
    void close() {
        for (ActivityController<?> controller : opened)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
    }

    void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The last SMS code the stand-in server sent to phone. */
    String smsCode(String phone) {
        waitFor(() -> serverLog.get().contains("SMS to " + phone + ":"));
        Matcher m = Pattern.compile("SMS to " + Pattern.quote(phone) + ": authentication code (\\d+)").matcher(serverLog.get());
        String code = null;
        while (m.find())
            code = m.group(1);
        return code;
    }

    /**
     * Registration (job 1) up to the code step: the form with name, gender, birthdate and terms,
     * then the phone number, sent by the verification screen.
     */
    CodeVerificationActivity registerUntilCode(SplashActivity splash, String name, int birthYear, String phone) throws Exception {
        splash.onBtnRegister(null);
        RegistrationActivity form = next(splash, "registration");
        type(form, R.id.txtDisplayName, name);
        form.rdMale.setChecked(true);
        form.chbAGB.setChecked(true);
        form.onDateSet(null, birthYear, Calendar.MARCH, 14);
        show(form, "registration-filled");
        click(form, R.id.btnContinueRegistration);
        back(form);
        return phoneStep(splash, phone, "telephone-verification");
    }

    /** The phone number step: types the number, sends it and waits for the step to end. */
    CodeVerificationActivity phoneStep(SplashActivity splash, String phone, String screen) throws Exception {
        TelephoneVerificationActivity verification = next(splash, screen);
        type(verification, R.id.txtAuthCode, phone);
        show(verification, screen + "-filled");
        click(verification, R.id.btnSendSMS);
        waitFor(() -> verification.timer != null || verification.isFinishing());
        show(verification, screen + "-waiting");
        back(verification);
        return next(splash, "code-verification");
    }

    /** Types the code the stand-in server sent and confirms it. */
    void enterCode(CodeVerificationActivity step, String phone) {
        type(step, R.id.txtVerificationCode, smsCode(phone));
        show(step, "code-verification-filled");
        click(step, R.id.btnVerifyCode);
        back(step);
    }

    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what waits on the main looper and the ShakeItService and AccountService work started meanwhile. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent task;
        while ((task = shadowApp.getNextStartedService()) != null) {
            if (task.getComponent() != null && task.getComponent().getClassName().equals(ShakeItService.class.getName()))
                service.onStartCommand(task, 0, ++startId);
            else if (task.getComponent() != null && task.getComponent().getClassName().equals(AccountService.class.getName()))
                Robolectric.buildService(AccountService.class, task).create().startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves a PNG of what activity shows as target/screens/NN-name.png, when screens is set. */
    <T extends Activity> T show(T activity, String name) {
        idle();
        if (screens != null) {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            screens.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(screens, String.format("%02d-%s.png", ++shots, name)))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return activity;
    }
}
