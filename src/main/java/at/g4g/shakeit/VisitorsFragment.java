/*
 * Shows the visitors in a grid backed by VisitorsAdapter, with rows supplied by a DatabaseLoader
 * for "at.g4g.shakeit.db.visitors". The view is inflated first; onActivityCreated then makes the
 * adapter and starts loader 0, whose cursors are swapped into the adapter. Tapping a cell looks
 * the user up by the row's _id and passes it to the host through VisitorsListener. Creating the
 * view also records the current time as "visitors_last_viewed".
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.db.DatabaseLoader;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.User;

import java.util.Date;

public class VisitorsFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    public interface VisitorsListener {
        void onShowUserProfile(User user);
    }

    private CursorAdapter adapter;
    private GridView gridView;
    /**
     * Kept from onCreateLoader; cursors reach the adapter through the loader callbacks, not
     * through this field.
     */
    private DatabaseLoader loader = null;
    private View rootView = null;
    private VisitorsListener listener;
    private BaseConfiguration store;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_visitors, container, false);
        final ShakeItDatabase database = ShakeItDatabase.getInstance(getActivity());

        gridView = (GridView)rootView.findViewById(R.id.gridview);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> list, View view,int position,long id) {
                // The adapter's item is its cursor moved to the tapped position, so _id is read
                // from that row.
                Cursor row = (Cursor) adapter.getItem(position);
                User user = null;
                if (row != null) {
                    try {
                        user = database.getUserById(row.getLong(row.getColumnIndex("_id")));
                    } catch (ModelException e) {
                        e.printStackTrace();
                    }
                    if (user != null) {
                        listener.onShowUserProfile(user);
                    }
                }
            }
        });

        // The time is written on every view creation, in whole seconds since the epoch.
        store = new AppConfiguration(getActivity());
        // remember when the visitors were last viewed
        store.put("visitors_last_viewed", (new Date().getTime() / 1000));

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (VisitorsListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement VisitorsFragment.Listener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Made here, after onCreateView has found the grid; it starts with no cursor and without
        // auto-requery, the loader supplying the data.
        adapter = new VisitorsAdapter(getActivity(), null, false);
        gridView.setAdapter(adapter);
        // With id 0, an existing loader is reused after a configuration change instead of a new
        // one being created.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        loader = new DatabaseLoader(getActivity(), "at.g4g.shakeit.db.visitors", null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateCursor(loader, (Cursor) data);
    }

    public void updateCursor(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Dropping the cursor on reset keeps the adapter from using a cursor the loader is about
        // to close.
        adapter.swapCursor(null);
    }
}
