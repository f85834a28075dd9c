package at.g4g.shakeit;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README): launches the manifest's launcher activity under Robolectric against
 * the stand-in server at -Dshakeit.server=host:port, registers a new account through the screens
 * (the SMS code from the server's log, -Dshakeit.serverlog, default target/stand-in-server.log)
 * up to the main screen and its tabs, and saves a PNG of each screen in target/screens.
 * Without -Dshakeit.server it is skipped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        String server = System.getProperty("shakeit.server");
        Assume.assumeTrue(server != null);
        Path log = Paths.get(System.getProperty("shakeit.serverlog", "target/stand-in-server.log"));
        AppDriver driver = new AppDriver(server, () -> {
            try {
                return Files.readString(log);
            } catch (Exception e) {
                return "";
            }
        });
        driver.screens = new File("target/screens");
        String phone = "+43660" + String.format("%07d", System.currentTimeMillis() % 10000000);

        SplashActivity splash = driver.splash();
        driver.enterCode(driver.registerUntilCode(splash, "Max Muster", 1990, phone), phone);
        RegistrationProfilePictureActivity picture = driver.next(splash, "profile-picture");
        driver.click(picture, R.id.btnRegistrationSkipProfilePicture);
        MainActivity main = driver.next(picture, "main");
        for (int i = 1; i < MainActivity.TABS.length; i++) {
            main.tabHost.setCurrentTab(i);
            driver.show(main, "main-" + MainActivity.TABS[i]);
        }
        System.out.println("registered " + phone + "; screens in " + driver.screens.getAbsolutePath());
    }
}
