// Stand-in for com.meetme.android.horizontallistview.HorizontalListView, which Maven Central does
// not serve; written for this project, not the library. An AdapterView that lays its items out in
// one row, scrolls it sideways by drag and fling, and reports taps as item clicks.
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Unlike the library, which builds views only for the items on screen and recycles those that
 * scroll out, this stub asks the adapter for a view for every item whenever the data changes and
 * keeps all of them as children. It lays them out side by side and shifts them by the scroll
 * offset, so a child's index is its adapter position, which the tap handler passes to
 * performItemClick.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private int offset, maxOffset;
    private boolean stale = true;
    private final Scroller scroller;
    private final GestureDetector gestures;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override public void onChanged() { stale = true; requestLayout(); }
        @Override public void onInvalidated() { stale = true; offset = 0; requestLayout(); }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { scroller.forceFinished(true); return true; }

            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollTo(offset + (int) dx);
                return true;
            }

            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                scroller.fling(offset, 0, (int) -vx, 0, 0, maxOffset, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() { return adapter; }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) adapter.unregisterDataSetObserver(observer);
        adapter = newAdapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        offset = 0;
        stale = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() { return null; }

    @Override
    public void setSelection(int position) {
        if (position >= 0 && position < getChildCount()) scrollTo(getChildAt(position).getLeft() + offset);
    }

    private void scrollTo(int x) {
        offset = Math.max(0, Math.min(maxOffset, x));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (stale) {
            // every item gets its view once per data change; the views given before are reused
            int count = adapter == null ? 0 : adapter.getCount();
            for (int i = 0; i < count; i++) {
                View old = i < getChildCount() ? getChildAt(i) : null;
                View v = adapter.getView(i, old, this);
                if (v != old) {
                    if (old != null) removeViewInLayout(old);
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    addViewInLayout(v, i, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
                }
            }
            if (getChildCount() > count) removeViewsInLayout(count, getChildCount() - count);
            stale = false;
        }
        int height = 0, childHeight = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.UNSPECIFIED : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightSpec), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeight);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x - offset, 0, x - offset + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        maxOffset = Math.max(0, x - (r - l));
        if (offset > maxOffset) { offset = maxOffset; onLayout(changed, l, t, r, b); }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = gestures.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) | handled;
    }
}
