package at.g4g.shakeit;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * The application object named in the manifest. It sets up the shared ImageLoader and gives the
 * services a context-free way to wipe the app's local data when the own account is deleted.
 */
public class ShakeItApplication extends Application {

    private static ShakeItApplication instance = null;

    public static ShakeItApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The lists (moments, pictures) show images through the shared ImageLoader.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Deletes the app's local data: every database, the preference files and all other files in
     * the app's data directory (the native libraries in "lib" stay).
     */
    public void clearAppData() {
        for (String database : databaseList()) {
            deleteDatabase(database);
        }
        File dataDir = new File(getApplicationInfo().dataDir);
        String[] children = dataDir.list();
        if (children != null) {
            for (String child : children) {
                if (!child.equals("lib")) {
                    FileUtils.deleteQuietly(new File(dataDir, child));
                }
            }
        }
    }
}
