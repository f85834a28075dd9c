/*
 * Fills a grid with one cell per media bucket, showing its display name, its "mediaCount" value
 * and a thumbnail loaded off the main thread through ShakeItService.executeTask. Each recycled
 * cell keeps a holder that records the row shown, the row whose thumbnail is in place and whether
 * a load is running. A late result is applied only if the cell still shows the same row. mode 1
 * loads image thumbnails; any other value loads video thumbnails.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.g4g.shakeit.services.ShakeItService;

public class GalleryOverviewCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private Context context;
    int mode;

    public GalleryOverviewCursorAdapter(Context context, Cursor c, boolean autoRequery, int mode) {
        super(context, c, autoRequery);
        this.mode = mode;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final GalleryOverviewViewHolder holder = (GalleryOverviewViewHolder) view.getTag();

        holder.labelText.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)));
        // mediaCount is read as a string, so the cursor feeding this adapter must supply a column
        // with exactly that name.
        holder.countText.setText(cursor.getString(cursor.getColumnIndex("mediaCount")));

        // The row's _ID keys the holder state, while the thumbnail is fetched for the separate
        // picture_id column passed to the task.
        final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

        // A fresh or reassigned cell drops the state of its former row and shows white until its
        // own thumbnail arrives.
        if(holder.itemId != id) {
            // leftover artifact of former view
            holder.loading = false;
            holder.loadedId = -1;
            holder.thumbnail.setImageResource(android.R.color.white);
        }

        holder.itemId = id;

        // For example, if bucket row 7 is bound twice while its load is running, loading is true
        // the second time, so no duplicate task starts.
        if(!holder.loading && holder.loadedId != id) {
            holder.loading = true;
            ShakeItService.executeTask(new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] arg0) {
                    return loadThumbnail(arg0);
                }

                @Override
                protected void onPostExecute(Object result) {
                    applyThumbnail((Bitmap) result);
                }

                // params[0] holds the picture_id value, not the row's _ID.
                protected Bitmap loadThumbnail(Object... params) {
                    Long imageId = (Long) params[0];
                    return mode == 1 ? MediaStore.Images.Thumbnails.getThumbnail( GalleryOverviewCursorAdapter.this.context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null ) : MediaStore.Video.Thumbnails.getThumbnail( GalleryOverviewCursorAdapter.this.context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null );
                }

                // Runs on the main thread. A result whose row no longer matches is dropped without
                // touching the holder, because bindView already reset the holder when the cell
                // moved on.
                protected void applyThumbnail(Bitmap bmp) {

                    /*
	                     * Because recycling the views is so early, we just check the
	                     * id code and only update if the view hasn't been changed.
	                     */
                    if (holder.itemId == id) {
                        holder.thumbnail.setImageBitmap(bmp);
                        holder.loadedId = id;
                        holder.loading = false;
                    }
                }
            }, new Object[]{cursor.getLong(cursor.getColumnIndex("picture_id"))});
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.gallery_overview_item, parent, false);
        final GalleryOverviewViewHolder holder = new GalleryOverviewViewHolder();
        holder.thumbnail = (ImageView) view.findViewById(R.id.img);
        holder.countText = (TextView) view.findViewById(R.id.txtCount);
        holder.labelText = (TextView) view.findViewById(R.id.txtLabel);

        view.setTag(holder);

        return view;
    }

    private static class GalleryOverviewViewHolder {
        ImageView thumbnail;
        TextView labelText;
        TextView countText;
        /**
         * itemId and loadedId hold row _ID values; a loadedId of -1 means no thumbnail is
         * displayed.
         */
        long itemId;
        long loadedId;
        boolean loading;
    }
}
