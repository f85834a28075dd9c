/*
 * Builds bitmaps off the caller's thread as an IntentService. startBitmapCreation sends a path and
 * an optional Messenger for the caller's Handler, and onHandleIntent hands both to the bitmap
 * service from ServiceLocator.
 */
package at.g4g.shakeit.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

public class FileService extends IntentService {
    public FileService() {
        super("FileService");
    }

    public static void startBitmapCreation(Context context, String path, Handler target) {

        Intent intent = new Intent(context, FileService.class);

        intent.setAction("at.g4g.shakeit.services.action.CREATE_BITMAP");
        intent.putExtra("at.g4g.shakeit.services.extra.PATH", path);

        if (target != null) {
            intent.putExtra("at.g4g.shakeit.services.extra.HANDLER", new Messenger(target));
        }

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        Messenger messenger = intent.getParcelableExtra("at.g4g.shakeit.services.extra.HANDLER");

        final String action = intent.getAction();
        // Only CREATE_BITMAP is handled; any other action is ignored.
        if ("at.g4g.shakeit.services.action.CREATE_BITMAP".equals(action)) {
            final String path = intent.getStringExtra("at.g4g.shakeit.services.extra.PATH");
            createBitmap(path, messenger);
        }
    }

    private void createBitmap(String path, Messenger messenger) {

        // The path goes to downloadFromUrl unchecked, so a null or empty path reaches the bitmap
        // service as it is, with a null messenger when no Handler was given.
        ServiceLocator.getBitmapService().downloadFromUrl(this, path, messenger);
    }

}
