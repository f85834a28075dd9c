package at.g4g.shakeit.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import at.g4g.shakeit.util.BlurUtil;

/**
 * A blurred copy of another view (the avatar), filling the bounds of the view that shows it. The
 * blur is made on the first draw after the source view has been laid out, and kept.
 */
public class BlurredViewDrawable extends Drawable {

	private final View source;
	private final View target;
	private final float blurRadius;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap blurred;

	public BlurredViewDrawable(View source, View target, float blurRadius) {
		this.source = source;
		this.target = target;
		this.blurRadius = blurRadius;
	}

	@Override
	public void draw(Canvas canvas) {
		if (blurred == null) {
			// The source can only be captured once it has a size; until then the target asks
			// for another draw.
			if (source.getWidth() == 0 || source.getHeight() == 0) {
				target.postInvalidate();
				return;
			}
			blurred = BlurUtil.blurView(source, blurRadius);
			if (blurred == null) {
				return;
			}
		}
		// Centre crop: the blurred image is scaled to cover the bounds, the overflow is cut off.
		Rect bounds = getBounds();
		float scale = Math.max(bounds.width() / (float) blurred.getWidth(), bounds.height() / (float) blurred.getHeight());
		int width = Math.round(bounds.width() / scale), height = Math.round(bounds.height() / scale);
		int left = (blurred.getWidth() - width) / 2, top = (blurred.getHeight() - height) / 2;
		canvas.drawBitmap(blurred, new Rect(left, top, left + width, top + height), bounds, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
