/*
 * Shows the media of one bucket in a grid and reports chosen file paths to the hosting activity
 * through GalleryDetailListener. The arguments carry the bucket id, the mode (2 queries videos,
 * any other value images), optional previously selected positions and a singleChoice flag.
 * onAttach takes the listener, onCreateView sets up the grid with its click and multi-select
 * handlers, and onActivityCreated builds the adapter and starts the loader. The loaded cursor is
 * swapped into the adapter and the stored positions are checked again. selectedIndexes holds grid
 * positions and is shared by the click handler, the multi-choice handler and that restore.
 */
package at.g4g.shakeit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;

import java.util.ArrayList;

public class GalleryDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface GalleryDetailListener {
        void onPhotosSelected(ArrayList<String> paths, ArrayList<Integer> selectedIndexes, long bucketId, int mode);
    }

    private CursorAdapter adapter;
    private GridView gridView;
    private GalleryDetailListener listener;
    /**
     * Positions in the order they were selected; the multi-choice handler caps the list at 12
     * entries and it is replaced with an empty list when the action mode ends.
     */
    private ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();
    /**
     * True while applyCursor rechecks stored positions, so those setItemChecked callbacks do not
     * add them to selectedIndexes again.
     */
    private boolean restoringSelection = false;
    private int mode;

    public GalleryDetailFragment() {
        // Required empty public constructor
    }

    @Override
    @SuppressLint("NewApi")
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        applyCursor(loader, data);
    }

    @TargetApi(11)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_gallery_detail, container, false);

        // The default empty list is replaced only when the argument is present.
        if(getArguments().getIntegerArrayList("selectedPictureIndexes") != null) {
            selectedIndexes = getArguments().getIntegerArrayList("selectedPictureIndexes");
        }

        // Read here before onActivityCreated passes it to the adapter and onCreateLoader uses it.
        mode = getArguments().getInt("mode");

        gridView = (GridView) view.findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Cursor c = (Cursor) adapter.getItem(position);
                // A plain click appends its position and reports only the clicked item's path,
                // together with every position collected so far.
                if(selectedIndexes != null) selectedIndexes.add(position);

                if(c != null) {
                    String data = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

                    ArrayList<String> pathList = new ArrayList<String>();
                    pathList.add(data);

                    listener.onPhotosSelected(pathList, selectedIndexes, getArguments().getLong("bucketId"), mode);
                }
            }
        });

        // Multi-select with a contextual action bar is enabled unless singleChoice is true;
        // otherwise only the click handler applies.
        if(!getArguments().getBoolean("singleChoice", false)) {
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        }

        AbsListView.MultiChoiceModeListener choiceListener = new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The ActionMode parameters in this listener shadow the mode field, which is why
                // GalleryDetailFragment.this.mode is used below.
                mode.setTitle(getActivity().getString(R.string.choose_pictures));
                mode.getMenuInflater().inflate(R.menu.gallery_cab_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if(item.getItemId() == R.id.action_ok) {

                    ArrayList<String> pathList = new ArrayList<String>();
                    SparseBooleanArray checked = gridView.getCheckedItemPositions();

                    // Stored positions are walked rather than the checked array, so paths come out
                    // in selection order. Entries of -1 and positions that are no longer checked
                    // are skipped.
                    for(Integer i : selectedIndexes) {
                        if(i!= -1 && checked.get(i)) {
                            Cursor c = (Cursor) adapter.getItem(i);

                            if(c != null) pathList.add(c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
                        }
                    }

                    // When no path was found the listener is not called, but the action mode still
                    // finishes.
                    if(pathList.size()>0) {
                        listener.onPhotosSelected(pathList, selectedIndexes, getArguments().getLong("bucketId"), GalleryDetailFragment.this.mode);
                    }

                    mode.finish();
                    return true;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // A new list replaces the old one instead of clearing it, so the list already
                // handed to the listener keeps its contents.
                selectedIndexes = new ArrayList<Integer>();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                if(!restoringSelection) {
                    if(checked) {
                        // Selection is capped at 12. A 13th check is undone at once, and the
                        // unchecked callback that follows removes nothing because that position
                        // was never added. The cast to Integer makes remove match by value, not by
                        // index.
                        if(selectedIndexes.size() < 12) selectedIndexes.add(position);
                        else gridView.setItemChecked(position, false);
                    }
                    else selectedIndexes.remove((Integer)position);
                }
            }
        };

        gridView.setMultiChoiceModeListener(choiceListener);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (GalleryDetailListener) activity;
        }
        catch(ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement GalleryDetailFragment.Listener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts without a cursor; mode is already set because onCreateView runs
        // before onActivityCreated.
        adapter = new GalleryDetailCursorAdapter(getActivity(), null, false, mode);
        gridView.setAdapter(adapter);

        LoaderManager lm = getLoaderManager();
        Bundle b = new Bundle();
        b.putLong("bucketId", getArguments().getLong("bucketId"));
        // Loader id 0, with the bucket id passed to onCreateLoader in the bundle. If a loader with
        // this id already exists, it is reused instead of creating a new one.
        lm.initLoader(0, b, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = null;
        Uri contentUri = null;

        // Both queries use the same bucket filter and newest-first sort; only the URI and
        // projection differ by mode.
        if(mode == 2) {
            projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DATE_TAKEN};
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        else {
            projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN};
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        return new CursorLoader(getActivity(), contentUri, projection, MediaStore.Images.ImageColumns.BUCKET_ID + " = ?", new String[] { String.valueOf(args.getLong("bucketId")) }, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
    }

    @SuppressLint("NewApi")
    public void applyCursor(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor, which stays owned by the loader.
        adapter.swapCursor(data);

        // Raising the flag keeps onItemCheckedStateChanged from re-adding the positions being
        // restored.
        this.restoringSelection = true;
        for(Integer i : selectedIndexes) {
            gridView.setItemChecked(i, true);
        }
        this.restoringSelection = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases the cursor.
        adapter.swapCursor(null);
    }

}
