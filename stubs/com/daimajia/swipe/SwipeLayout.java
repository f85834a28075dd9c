// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout), which Maven Central does not
// serve; written for this project, not the library. The last child is the surface, the first the
// bottom view; dragging the surface to the left reveals the bottom view at the right edge.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, whose drag edges can be left, top, right or bottom, this stub only ever
 * moves the surface sideways and keeps a single bottom view, so a layout built for any other edge
 * or for several bottom views will not swipe as it would with the library.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);
        void onOpen(SwipeLayout layout);
        void onStartClose(SwipeLayout layout);
        void onClose(SwipeLayout layout);
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);
        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private VelocityTracker velocity;
    private ValueAnimator animator;
    private float downX, downY, downOffset;
    private boolean dragging, wasOpen;
    private int offset; // surface position: 0 closed, -bottomWidth open

    public SwipeLayout(Context context) { this(context, null); }

    public SwipeLayout(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) { showMode = mode; place(); }

    public void addSwipeListener(SwipeListener l) { listeners.add(l); }

    /** Closes at once or animated; a recycled row is closed at once, one closed already without an event. */
    public void close(boolean smooth) {
        if (offset == 0 && animator == null) return;
        if (smooth) { settle(0); } else { stopAnimation(); moveTo(0); finish(); }
    }

    private View surface() { return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null; }

    private View bottom() { return getChildCount() > 1 ? getChildAt(0) : null; }

    private int range() { View b = bottom(); return b == null ? 0 : b.getWidth(); }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View bottom = bottom();
        if (bottom != null) {
            int w = bottom.getMeasuredWidth();
            bottom.layout(r - l - w, 0, r - l, bottom.getMeasuredHeight());
        }
        place();
    }

    private void place() {
        View s = surface(), b = bottom();
        if (s == null) return;
        s.setTranslationX(offset);
        if (b != null) b.setTranslationX(showMode == ShowMode.PullOut ? b.getWidth() + offset : 0);
    }

    private void moveTo(int x) {
        offset = Math.max(-range(), Math.min(0, x));
        place();
        // The topOffset passed here is always 0, since this stub never drags vertically, whereas
        // the library reports a changing top offset for top and bottom edges.
        for (SwipeListener l : new ArrayList<SwipeListener>(listeners)) l.onUpdate(this, offset, 0);
    }

    private void start() {
        wasOpen = offset != 0;
        for (SwipeListener l : new ArrayList<SwipeListener>(listeners)) {
            if (wasOpen) l.onStartClose(this); else l.onStartOpen(this);
        }
    }

    private void finish() {
        for (SwipeListener l : new ArrayList<SwipeListener>(listeners)) {
            if (offset == 0) l.onClose(this); else l.onOpen(this);
        }
    }

    private void stopAnimation() {
        if (animator != null) { animator.removeAllUpdateListeners(); animator.cancel(); animator = null; }
    }

    private void settle(int target) {
        stopAnimation();
        if (offset == target) { finish(); return; }
        animator = ValueAnimator.ofInt(offset, target).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                moveTo((Integer) a.getAnimatedValue());
                if (a.getAnimatedFraction() >= 1f) { stopAnimation(); finish(); }
            }
        });
        animator.start();
    }

    private void clickItem() {
        View row = this;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        if (!(row.getParent() instanceof AdapterView)) { performClick(); return; }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        if (position != AdapterView.INVALID_POSITION) list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Starts a drag once the finger has moved sideways further than up or down. */
    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (range() == 0 || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) return false;
        dragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        stopAnimation();
        start();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX(); downY = ev.getY(); downOffset = offset; dragging = false;
                if (velocity != null) velocity.recycle();
                velocity = VelocityTracker.obtain();
                velocity.addMovement(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return startDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocity != null) velocity.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX(); downY = ev.getY(); downOffset = offset;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(ev)) moveTo((int) (downOffset + ev.getX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    // the touch was taken on ACTION_DOWN, so a tap on a closed row is passed on as
                    // the item click of the list around it
                    if (offset == 0 && ev.getActionMasked() == MotionEvent.ACTION_UP) clickItem();
                    return true;
                }
                dragging = false;
                float xvel = 0, yvel = 0;
                if (velocity != null) {
                    velocity.computeCurrentVelocity(1000);
                    xvel = velocity.getXVelocity(); yvel = velocity.getYVelocity();
                    velocity.recycle(); velocity = null;
                }
                for (SwipeListener l : new ArrayList<SwipeListener>(listeners)) l.onHandRelease(this, xvel, yvel);
                boolean open = xvel < -1000 || (xvel <= 1000 && offset < -range() / 2);
                settle(open ? -range() : 0);
                return true;
            default:
                return true;
        }
    }
}
