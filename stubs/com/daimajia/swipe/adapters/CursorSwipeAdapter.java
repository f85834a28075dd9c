// Stand-in for com.daimajia.swipe.adapters.CursorSwipeAdapter (AndroidSwipeLayout), which Maven
// Central does not serve; written for this project, not the library. A CursorAdapter whose
// recycled rows come back with their SwipeLayout closed.
package com.daimajia.swipe.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.daimajia.swipe.SwipeLayout;

public abstract class CursorSwipeAdapter extends CursorAdapter {

    protected CursorSwipeAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    /** The id of the SwipeLayout inside the row at this position. */
    public abstract int getSwipeLayoutResourceId(int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if (convertView != null) {
            View swipe = v.findViewById(getSwipeLayoutResourceId(position));
            if (swipe instanceof SwipeLayout) ((SwipeLayout) swipe).close(false);
        }
        return v;
    }
}
