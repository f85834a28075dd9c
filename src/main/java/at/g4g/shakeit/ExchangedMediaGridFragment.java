/*
 * Shows a grid of thumbnails for media exchanged with one user, filtered by media type.
 * onCreateView reads the user and the type from the fragment arguments, onActivityCreated starts
 * loader 0, and onCreateLoader uses both to build a DatabaseLoader for the exchangedmedia query
 * with the user's id, site id and type. Each delivered cursor is swapped into
 * MediaThumbnailAdapter, and a tapped thumbnail's path is passed to the host's MediaGridListener.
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
import android.widget.GridView;

import at.g4g.shakeit.db.DatabaseLoader;
import at.g4g.shakeit.model.User;

public class ExchangedMediaGridFragment extends Fragment implements LoaderManager.LoaderCallbacks, MediaThumbnailAdapter.ImageListener {

    private MediaGridListener listener;
    private MediaThumbnailAdapter adapter;
    private GridView gridView;
    private User user;
    private int mediaType;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showCursor(loader, (Cursor) data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exchangedmediagrid, container, false);
        gridView = (GridView) view.findViewById(R.id.gridViewExchangedMedia);
        // The arguments must contain user and exchangedMediaType; onCreateLoader reads these
        // fields, and it runs after this because the loader is only started in onActivityCreated.
        user = (User) getArguments().getSerializable("user");
        mediaType = getArguments().getInt("exchangedMediaType");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new MediaThumbnailAdapter(getActivity(), null, false, this);
        // initLoader reconnects to a surviving loader 0 if there is one; otherwise onCreateLoader
        // builds a new one.
        getLoaderManager().initLoader(0, null, this);
        gridView.setAdapter(adapter);
    }

    public interface MediaGridListener {
        public void onShowImageInImageViewer (String imagePath);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching fails with a ClassCastException if the host does not implement
            // MediaGridListener.
            listener = (MediaGridListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ExchangedMediaGridFragment.Listener");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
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
        // The adapter lets go of the cursor before the loader releases it.
        adapter.swapCursor(null);
    }

    @Override
    public void onImageClick(String path) {
        // Receives the absolute file path built by MediaThumbnailAdapter and hands it to the host
        // to open.
        listener.onShowImageInImageViewer(path);
    }
}
