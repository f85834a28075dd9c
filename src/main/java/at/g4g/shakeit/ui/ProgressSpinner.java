/*
 * Draws a ring-shaped progress indicator centred in the view, whose drawn size each onDraw
 * recomputes from the current view size and spinnerSize. setProgress, setSpinnerSize and showError
 * only store state and invalidate, so every change shows on the next draw.
 */
package at.g4g.shakeit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: an arc from 0 to 100 percent around the centre, or a cross once
 * showError was called (until the next progress).
 */
public class ProgressSpinner extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;
    private int spinnerSize = 0;
    private boolean error = false;

    public ProgressSpinner(Context context) {
        this(context, null);
    }

    public ProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four density-independent pixels converted to pixels, e.g. 8 px at density 2, shared by
        // both paints.
        float stroke = 4 * context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.argb(96, 255, 255, 255));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.WHITE);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Percent; null counts as 0.
     */
    public void setProgress(Integer progress) {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        this.progress = progress == null ? 0 : Math.max(0, Math.min(100, progress));
        error = false;
        invalidate();
    }

    /**
     * Diameter in pixels; 0 fills the view.
     */
    public void setSpinnerSize(int size) {
        spinnerSize = size;
        invalidate();
    }

    public void showError() {
        error = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shorter view side, capped by a positive spinnerSize: a 300 x 200 view with
        // spinnerSize 120 gives 120.
        float size = Math.min(getWidth(), getHeight());
        if (spinnerSize > 0) {
            size = Math.min(size, spinnerSize);
        }
        // Inset by half the stroke so the stroke stays inside size: 120 with an 8 px stroke gives
        // a half-side of 56.
        float half = (size - trackPaint.getStrokeWidth()) / 2;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        bounds.set(cx - half, cy - half, cx + half, cy + half);
        if (error) {
            arcPaint.setColor(Color.RED);
            canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.bottom, arcPaint);
            canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.top, arcPaint);
            return;
        }
        // arcPaint may still be red from an earlier error draw.
        arcPaint.setColor(Color.WHITE);
        canvas.drawOval(bounds, trackPaint);
        // Starts at the top (-90 degrees) and sweeps clockwise; progress 25 sweeps 90 degrees.
        canvas.drawArc(bounds, -90, 360f * progress / 100, false, arcPaint);
    }
}
