/*
 * Lists media exchanged with one user for a given media type, using ExchangedMediaListAdapter. It
 * follows the same path as the grid version: arguments read in onCreateView supply the user and
 * type, onActivityCreated starts loader 0, onCreateLoader builds the exchangedmedia DatabaseLoader
 * from the user's id, site id and type, and each loaded cursor replaces the adapter's. The host
 * activity must implement MediaListListener, although that interface declares no callbacks.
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
import android.widget.ListView;
import android.widget.TextView;

import at.g4g.shakeit.db.DatabaseLoader;
import at.g4g.shakeit.model.User;

public class ExchangedMediaListFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private MediaListListener listener;
    private ExchangedMediaListAdapter adapter;
    private ListView listView;
    private User user;
    private int mediaType;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showCursor(loader, (Cursor) data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exchangedmedialist, container, false);
        listView = (ListView) view.findViewById(R.id.listViewExchangedMedia);
        // The arguments must contain user and exchangedMediaType, because onCreateLoader builds
        // its query from these fields.
        user = (User) getArguments().getSerializable("user");
        mediaType = getArguments().getInt("exchangedMediaType");
        TextView tv = (TextView) view.findViewById(R.id.txtLabelListView);
        // The header label is set to the fixed text "ListView".
        tv.setText("ListView");
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ExchangedMediaListAdapter(getActivity(), null, false);
        // Loader 0 is reused if it survives; otherwise onCreateLoader creates it, and the adapter
        // stays empty until a cursor arrives.
        getLoaderManager().initLoader(0, null, this);
        listView.setAdapter(adapter);
    }

    /**
     * Declares no methods; onAttach only checks that the host implements it.
     */
    public interface MediaListListener {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (MediaListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ExchangedMediaListFragment.Listener");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query arguments are passed in this order: user id as a long, site id, media type.
        Loader loader = new DatabaseLoader(getActivity(),
                "at.g4g.shakeit.db.exchangedmedia",
                new Object[]{user.getUserId().longValue(),
                        user.getSiteId(),
                        mediaType});
        return loader;
    }

    public void showCursor(Loader<Cursor> loader, Cursor c) {
        adapter.swapCursor(c);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the adapter's hold on the cursor before the loader drops it.
        adapter.swapCursor(null);
    }
}
