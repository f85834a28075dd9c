/*
 * Drives the app's start screens under Robolectric against a StubServer in this JVM. Each test
 * gets a fresh server on a free port and an AppDriver pointed at it. Everything the server prints
 * goes into a byte buffer, and the driver reads that buffer to find SMS codes. existingAccount
 * creates an account straight through ServerClient for the login and recovery paths. Tests end by
 * checking what the app wrote to the default SharedPreferences, such as the "registered" flag,
 * username and password.
 */
package at.g4g.shakeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import at.g4g.shakeit.services.ServerClient;
import at.g4g.shakeit.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The start of the app (jobs 1 to 4) through its activities, against the stand-in server in this JVM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class StartTest {

    // Every test registers or verifies this one number, so the code that driver.smsCode finds in
    // the server log belongs to the account under test.
    static final String PHONE = "+436601234567";

    // The server's output accumulates here, and the driver reads it through log::toString; as a
    // field initializer it exists before start builds the server.
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private StubServer server;
    private AppDriver driver;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        // Port 0 makes the server bind any free port. The autoflushing PrintStream puts each
        // printed line in the buffer at once, so a code logged by the server is readable on the
        // next poll.
        server = new StubServer(0, new PrintStream(log, true));
        // The address uses the port actually bound, read back through server.port().
        driver = new AppDriver("127.0.0.1:" + server.port(), log::toString);
        // These are the preferences the app itself writes, so assertions read its results from
        // them.
        prefs = PreferenceManager.getDefaultSharedPreferences(driver.app);
    }

    @After
    public void stop() {
        driver.close();
        server.stop();
    }

    /** An account made on the server directly: (password, username). */
    private Pair<String, String> existingAccount() {
        ServerClient client = ServerClient.from(driver.app);
        // The SMS code is read from the log only after startAccountCreation has returned true;
        // attemptAccountCreation then returns first as the password and second as the username.
        assertTrue(client.startAccountCreation(new byte[1], new byte[1], PHONE, "token"));
        return client.attemptAccountCreation(driver.smsCode(PHONE), "Anna", 2, " ", new Date(0), PHONE, "en");
    }

    @Test
    public void registrationWithPhoneNumberEndsOnMainActivity() throws Exception {
        SplashActivity splash = driver.splash();
        CodeVerificationActivity step = driver.registerUntilCode(splash, "Max", 1990, PHONE);
        driver.enterCode(step, PHONE);
        RegistrationProfilePictureActivity picture = driver.next(splash, "profile-picture");
        driver.click(picture, R.id.btnRegistrationSkipProfilePicture);
        MainActivity main = driver.next(picture, "main");
        // A finished registration is stored as the string "true", not as a boolean. The main
        // screen must also have built one tab for each entry of MainActivity.TABS.
        assertEquals("true", prefs.getString("registered", null));
        assertEquals(MainActivity.TABS.length, main.tabHost.getTabWidget().getTabCount());
    }

    @Test
    public void loginWithWrongThenRightPassword() throws Exception {
        Pair<String, String> account = existingAccount();
        SplashActivity splash = driver.splash();
        splash.onBtnLogin(null);
        LoginActivity login = driver.next(splash, "login");
        // Typing starts only once the sign-in button is enabled.
        driver.waitFor(() -> login.findViewById(R.id.sign_in_button).isEnabled());
        driver.type(login, R.id.username, account.second);
        driver.type(login, R.id.password, "wrong");
        driver.click(login, R.id.sign_in_button);
        EditText password = (EditText) login.findViewById(R.id.password);
        // The refused password is reported on the password field rather than through a return
        // value, so the test polls until that field has an error.
        driver.waitFor(() -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        // After a refusal the login screen stays open, so the same screen is reused for the second
        // attempt.
        assertFalse(login.isFinishing());

        driver.type(login, R.id.password, account.first);
        driver.click(login, R.id.sign_in_button);
        // After the right password the test presses back on the login screen, and then expects the
        // main screen to follow from the splash.
        driver.back(login);
        driver.next(splash, "main");
        assertEquals("true", prefs.getString("registered", null));
    }

    @Test
    public void recoveryOfAnExistingAccountByItsPhoneNumber() throws Exception {
        Pair<String, String> account = existingAccount();
        SplashActivity splash = driver.splash();
        // The view argument is null because the handler is called directly rather than through a
        // click.
        splash.onBtnRecoverExistingAccount(null);
        driver.enterCode(driver.phoneStep(splash, PHONE, "recovery"), PHONE);
        driver.next(splash, "main");
        // Recovery restores the username the account got on the server, not one typed on a screen.
        assertEquals(account.second, prefs.getString("username", null));
        assertEquals("true", prefs.getString("registered", null));
    }

    @Test
    public void facebookSignUpLinksTheAccountAndASecondOneLogsInToIt() throws Exception {
        // The Facebook sign-up needs external storage to report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = driver.splash();
        driver.click(splash, R.id.btnFacebookLogin);
        driver.enterCode(driver.phoneStep(splash, PHONE, "facebook-telephone-verification"), PHONE);
        driver.next(splash, "main");
        String username = prefs.getString("username", null), password = prefs.getString("password", null);
        // Clearing the preferences makes the next splash behave like a fresh install. Only
        // server_hostname is put back, so the second run still reaches the same StubServer port.
        prefs.edit().clear().putString("server_hostname", "127.0.0.1:" + server.port()).commit();

        SplashActivity again = driver.splash();
        driver.click(again, R.id.btnFacebookLogin);
        // The second sign-up has no phone step; the splash finishes by itself before the main
        // screen follows.
        driver.waitFor(again::isFinishing);
        driver.next(again, "main");
        assertEquals(username, prefs.getString("username", null));
        // The second login keeps the username but stores a different password than the first.
        assertFalse(password.equals(prefs.getString("password", null)));
        assertEquals("true", prefs.getString("registered", null));
    }

    @Test
    public void tooYoungBirthdateIsRefused() {
        RegistrationActivity form = driver.open(Robolectric.buildActivity(RegistrationActivity.class));
        driver.type(form, R.id.txtDisplayName, "Kid");
        form.rdFemale.setChecked(true);
        form.chbAGB.setChecked(true);
        // The birthdate is exactly twelve years before today.
        Calendar twelveYearsAgo = Calendar.getInstance();
        twelveYearsAgo.add(Calendar.YEAR, -12);
        // Calendar.MONTH is zero-based, the same convention a DatePicker callback uses, so the
        // values pass straight into onDateSet.
        form.onDateSet(null, twelveYearsAgo.get(Calendar.YEAR), twelveYearsAgo.get(Calendar.MONTH), twelveYearsAgo.get(Calendar.DAY_OF_MONTH));
        driver.click(form, R.id.btnContinueRegistration);
        // A refused birthdate keeps the form open and shows the registration_not_accepted toast
        // instead of moving on.
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.registration_not_accepted), ShadowToast.getTextOfLatestToast());
    }
}
