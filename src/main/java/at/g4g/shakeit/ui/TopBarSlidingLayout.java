package at.g4g.shakeit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two children: the drawer (first child, the top bar with the avatar) and the panel (second child,
 * the content) that lies over it. Collapsed, the panel starts topBarHeight below the top, so a
 * strip of the drawer shows as the top bar; dragging that strip down slides the panel down to
 * the drawer's bottom (expanded), and a tap on the expanded drawer collapses it again and reports
 * children_show. While topBarHeight is -1 (the soft keyboard is up) the panel fills the layout.
 */
public class TopBarSlidingLayout extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel, boolean children_show);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    /**
     * Height of the collapsed top bar in pixels, or -1 to hide it; SoftKeyboardHeightWatcher sets it.
     */
    public static int topBarHeight = 0;
    /**
     * The space in pixels the top bar took above the panel at the last layout.
     */
    public static int instance = 0;

    private PanelSlideListener panelSlideListener;
    private final int touchSlop;
    private float slideOffset = 0f;
    private float downY;
    private float downOffset;
    private boolean dragging = false;

    public TopBarSlidingLayout(Context context) {
        this(context, null);
    }

    public TopBarSlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        if (topBarHeight == 0) {
            topBarHeight = (int) (110 * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (getChildCount() < 2) {
            return;
        }
        measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec);
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - collapsedTop()), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() < 2) {
            return;
        }
        View drawer = getChildAt(0);
        drawer.layout(0, 0, r - l, drawer.getMeasuredHeight());
        int top = panelTop();
        getChildAt(1).layout(0, top, r - l, top + getChildAt(1).getMeasuredHeight());
        instance = top;
    }

    private int collapsedTop() {
        return topBarHeight < 0 ? 0 : topBarHeight;
    }

    private int expandedTop() {
        return Math.max(collapsedTop(), Math.min(getChildAt(0).getMeasuredHeight(), getHeight()));
    }

    private int panelTop() {
        return collapsedTop() + (int) (slideOffset * (expandedTop() - collapsedTop()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2 || topBarHeight < 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downOffset = slideOffset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a vertical drag that starts on the top bar moves the panel.
                if (downY < panelTop() && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging && slideOffset == 1f && downY < panelTop()) {
                    settle(0f, true);
                    return true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2 || topBarHeight < 0) {
            return false;
        }
        int range = expandedTop() - collapsedTop();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downOffset = slideOffset;
                return downY < panelTop();
            case MotionEvent.ACTION_MOVE:
                if (range > 0) {
                    slideOffset = Math.max(0f, Math.min(1f, downOffset + (ev.getY() - downY) / range));
                    requestLayout();
                    if (panelSlideListener != null) {
                        panelSlideListener.onPanelSlide(getChildAt(1), slideOffset);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging && downOffset == 1f && Math.abs(ev.getY() - downY) <= touchSlop) {
                    settle(0f, true);
                    return true;
                }
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                settle(slideOffset > 0.5f ? 1f : 0f, false);
                return true;
        }
        return false;
    }

    private void settle(float offset, boolean childrenShow) {
        slideOffset = offset;
        requestLayout();
        if (panelSlideListener == null) {
            return;
        }
        if (offset == 1f) {
            panelSlideListener.onPanelExpanded(getChildAt(1));
        } else {
            panelSlideListener.onPanelCollapsed(getChildAt(1), childrenShow);
        }
    }
}
