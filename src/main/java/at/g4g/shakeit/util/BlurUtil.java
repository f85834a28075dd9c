package at.g4g.shakeit.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.widget.Toast;

import at.g4g.shakeit.R;

/**
 * All state is static and shared, so the radius set by one caller is the one used by the next
 * blur. Call this from one thread at a time.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BlurUtil {
	
	/**
	 * blurView and blurRegion overwrite this value before blurring. Direct callers of blurBitmap
	 * get the radius from the last such call, or 7.5 at first.
	 */
	private static float blurRadius = 7.5f; 
	private static RenderScript renderScript = null;
	/**
	 * Becomes false after one failed RenderScript.create and is never reset. After that,
	 * blurBitmap returns only the scaled-down bitmap, with no blur.
	 */
	private static boolean renderScriptAvailable = true;
	
	/**
	 * Blurs a particular view using RS or by capturing to a Bitmap.
	 *
	 * @param view the view to capture.
	 * @param blurRadius the blur radius between 1.0 and 25.0.
	 * @return the blurred view.
	 */
	public static Bitmap blurView(View view, float blurRadius) {
		// setRadius accepts only values above 0 and up to 25, and throws for others.
		BlurUtil.blurRadius = blurRadius;
		Bitmap outputBitmap = null;
		try {
			outputBitmap = blurBitmap(view.getContext(), captureView(view));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(view.getContext(), R.string.error_memory, Toast.LENGTH_LONG).show();
		}
		return outputBitmap;
	}
	
	/**
	 * Blurs a particular region using RS or by capturing to a Bitmap.
	 *
	 * @param view the view to get the region from.
	 * @param baseView the base view to calculate the region position.
	 * @param blurRadius the blur radius between 1.0 and 25.0.
	 * @return the blurred view.
	 */
	public static Bitmap blurRegion(View view, View baseView, float blurRadius) {
		BlurUtil.blurRadius = blurRadius;
		Bitmap outputBitmap = null;
		try {
			outputBitmap = blurBitmap(view.getContext(), captureRegion(view, baseView));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(view.getContext(), R.string.error_memory, Toast.LENGTH_LONG).show();
		}
		return outputBitmap;
	}
	
	/**
	 * Scales a bitmap down and blurs it using RS if available.
	 *
	 * @param context the context.
	 * @param bitmap the bitmap to blur.
	 * @return the blurred bitmap.
	 */
	public static Bitmap blurBitmap(Context context, Bitmap bitmap) {
		// Shrinks to 40% before blurring, which is cheaper and widens the visible blur: 1080x1920
		// becomes 432x768, and the result keeps that size. Each side must be at least 2 px,
		// because 1 * 0.4 rounds to 0 and creating the bitmap then throws.
		Bitmap outputBitmap = Bitmap.createScaledBitmap(bitmap,
				Math.round(bitmap.getWidth() * 0.4f),
				Math.round(bitmap.getHeight() * 0.4f), false);
		if (renderScript == null && renderScriptAvailable) {
			try {
				renderScript = RenderScript.create(context);
			} catch (Exception x) {
				x.printStackTrace();
				renderScriptAvailable = false;
			}
		}
		if (renderScript != null) {
			Bitmap inputBitmap = outputBitmap;
			// The blur reads from one bitmap and writes to another, so the output needs its own
			// copy.
			outputBitmap = Bitmap.createBitmap(inputBitmap);
			// U8_4 means four bytes per pixel, as in the ARGB_8888 bitmaps the capture methods
			// create.
			final ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
			Allocation tmpIn = Allocation.createFromBitmap(renderScript, inputBitmap);
			Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);
			scriptIntrinsicBlur.setRadius(blurRadius);
			scriptIntrinsicBlur.setInput(tmpIn);
			scriptIntrinsicBlur.forEach(tmpOut);
			tmpOut.copyTo(outputBitmap);
			tmpIn.destroy();
			tmpOut.destroy();
			scriptIntrinsicBlur.destroy();
		}
		return outputBitmap;
	}
	
	/**
	 * Captures a view to a Bitmap.
	 * 
	 * @param view the view to capture.
	 * @return the captured bitmap the size of the view.
	 */
	private static Bitmap captureView(View view) {
		// The view must already be laid out; a width or height of zero makes createBitmap throw.
		Bitmap outputBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(outputBitmap);
		view.draw(canvas);
		return outputBitmap;
	}
	
	/**
	 * Captures the region of a view.
	 * 
	 * @param view a view representing the region.
	 * @param baseView the base view to calculate the region position.
	 * @return the captured bitmap with the size of the region.
	 */
	private static Bitmap captureRegion(View view, View baseView) {
		Bitmap outputBitmap = Bitmap.createBitmap(baseView.getWidth(), baseView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(outputBitmap);
		baseView.draw(canvas);
		// The region uses view's left and top, which are relative to view's parent. So view must
		// sit in baseView's coordinates and inside its bounds, or createBitmap throws.
		return Bitmap.createBitmap(outputBitmap,view.getLeft(),view.getTop(),view.getRight()-view.getLeft(),view.getBottom()-view.getTop());
    }
}
