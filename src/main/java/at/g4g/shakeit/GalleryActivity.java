package at.g4g.shakeit;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Picks pictures (mode 1) or videos (mode 2) from the device's media store: a grid of its folders
 * (buckets), then GalleryDetailFragment for the chosen one. Extras: "bucketId" opens that folder
 * at once, "singleChoice", "selectedPictureIndexes" (already taken), "fragmentChoice" 0 also
 * offers videos. The result holds "paths", "selectedPictureIndexes", "bucketId" and "mode".
 */
public class GalleryActivity extends Activity implements GalleryDetailFragment.GalleryDetailListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private GridView bucketGrid;
    private GalleryOverviewCursorAdapter adapter;
    private int mode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        setTitle(R.string.choose_pictures);

        bucketGrid = new GridView(this);
        bucketGrid.setNumColumns(GridView.AUTO_FIT);
        bucketGrid.setColumnWidth((int) (120 * getResources().getDisplayMetrics().density));
        ((ViewGroup) findViewById(R.id.container)).addView(bucketGrid);
        bucketGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showBucket(id);
            }
        });
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                bucketGrid.setVisibility(getFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
        bucketGrid.setVisibility(getFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
        showBuckets(savedInstanceState != null ? savedInstanceState.getInt("mode", 1) : 1);

        long bucketId = getIntent().getLongExtra("bucketId", 0);
        if (savedInstanceState == null && bucketId != 0) {
            showBucket(bucketId);
        }
    }

    private void showBuckets(int mode) {
        this.mode = mode;
        adapter = new GalleryOverviewCursorAdapter(this, null, false, mode);
        bucketGrid.setAdapter(adapter);
        getLoaderManager().restartLoader(0, null, this);
    }

    private void showBucket(long bucketId) {
        GalleryDetailFragment fragment = new GalleryDetailFragment();
        Bundle args = new Bundle();
        args.putLong("bucketId", bucketId);
        args.putInt("mode", mode);
        args.putBoolean("singleChoice", getIntent().getBooleanExtra("singleChoice", false));
        ArrayList<Integer> taken = getIntent().getIntegerArrayListExtra("selectedPictureIndexes");
        args.putIntegerArrayList("selectedPictureIndexes", taken != null ? taken : new ArrayList<Integer>());
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With a message input, videos can be sent as well.
        if (getIntent().getIntExtra("fragmentChoice", 1) == 0) {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.chatlist_image);
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.chatlist_video);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1 || item.getItemId() == 2) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showBuckets(item.getItemId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = mode == 2 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return new CursorLoader(this, uri, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME}, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
    }

    /**
     * One row per bucket: its id as _id, its name, the number of its media and its newest one.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor media) {
        LinkedHashMap<Long, Object[]> buckets = new LinkedHashMap<Long, Object[]>();
        while (media != null && media.moveToNext()) {
            long bucketId = media.getLong(1);
            Object[] row = buckets.get(bucketId);
            if (row == null) {
                buckets.put(bucketId, new Object[]{bucketId, media.getString(2), 1, media.getLong(0)});
            } else {
                row[2] = (Integer) row[2] + 1;
            }
        }
        MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "mediaCount", "picture_id"});
        for (Object[] row : buckets.values()) {
            rows.addRow(row);
        }
        adapter.swapCursor(rows);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onPhotosSelected(ArrayList<String> paths, ArrayList<Integer> selectedIndexes, long bucketId, int mode) {
        Intent result = new Intent();
        result.putStringArrayListExtra("paths", paths);
        result.putExtra("selectedPictureIndexes", selectedIndexes);
        result.putExtra("bucketId", bucketId);
        result.putExtra("mode", mode);
        setResult(RESULT_OK, result);
        finish();
    }
}
