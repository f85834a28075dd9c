package at.g4g.shakeit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The radar of the look-around screen: holds the radar image, the layer the result indicators are
 * placed on and the own avatar in its centre. It stays square, the shorter of the sizes it is
 * offered, so that a distance maps to the same number of pixels in every direction.
 */
public class RadarLayout extends RelativeLayout {

	public RadarLayout(Context context) {
		super(context);
	}

	public RadarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		// An unbounded side (size 0 in a scroll container) takes the other one.
		int side = width == 0 ? height : height == 0 ? width : Math.min(width, height);
		int spec = View.MeasureSpec.makeMeasureSpec(side, View.MeasureSpec.EXACTLY);
		super.onMeasure(spec, spec);
	}
}
