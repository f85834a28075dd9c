package at.g4g.shakeit.download;

import android.graphics.Bitmap;

/**
 * Result of loading an image, called on the main thread.
 */
public interface BitmapCallback {

	void onBitmapLoaded(Bitmap bitmap);

	void onError(String reason);
}
