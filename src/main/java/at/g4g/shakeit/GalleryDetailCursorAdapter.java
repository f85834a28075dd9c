/*
 * Fills a grid with media thumbnails and loads each bitmap off the main thread through
 * ShakeItService.executeTask. Each recycled cell's holder tracks three things: the row id it shows
 * (itemId), the id whose bitmap is already in place (loadedId), and whether a load is running.
 * bindView resets this state when a cell is reused for another row. A finished load is applied
 * only if the cell still shows the row that started it. mode picks image thumbnails for 1 and
 * video thumbnails for any other value.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import at.g4g.shakeit.services.ShakeItService;

public class GalleryDetailCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Read in loadThumbnail: 1 selects image thumbnails, any other value selects video thumbnails.
     */
    private int mode;

    public GalleryDetailCursorAdapter(Context context, Cursor c, boolean autoRequery, int mode) {
        super(context, c , autoRequery);
        this.mode = mode;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        final GalleryDetailViewHolder holder = ((GalleryDetailViewHolder) view.getTag());
        final long id = c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID));

        // A fresh cell starts with itemId 0, so for any nonzero row id this branch also sets up
        // its state and blanks the image.
        if(holder.itemId != id) {
            // leftover artifact of former view
            holder.loading = false;
            // -1 marks that no bitmap is loaded, so the check below starts a load.
            holder.loadedId = -1;
            holder.imageView.setImageResource(android.R.color.white);
        }

        holder.itemId = id;

        // No new load starts while one runs for this row or once its bitmap is shown. For example,
        // rebinding row 42 after its thumbnail arrived finds loadedId 42 and starts nothing.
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

                protected Bitmap loadThumbnail(Object... params) {
                    // The row id is the task's only parameter, boxed as a Long.
                    Long imageId = (Long) params[0];
                    return mode == 1 ? MediaStore.Images.Thumbnails.getThumbnail( GalleryDetailCursorAdapter.this.context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null ) : MediaStore.Video.Thumbnails.getThumbnail( GalleryDetailCursorAdapter.this.context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null );
                }

                // Runs on the main thread after doInBackground returns.
                protected void applyThumbnail(Bitmap bmp) {

                    /*
	                     * Because recycling the views is so early, we just check the
	                     * id code and only update if the view hasn't been changed.
	                     */
                    if (holder.itemId == id) {
                        Log.e("GalleryDetailCursorAdapter", "sers!");
                        holder.imageView.setImageBitmap(bmp);
                        holder.loadedId = id;
                        holder.loading = false;
                    } else {
                        // A result for a row the cell no longer shows is dropped; bindView already
                        // cleared loading when the cell was reassigned.
                        Log.e("GalleryDetailCursorAdapter", "asdf!");
                    }
                }
            }, new Object[]{id});
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.gallery_detail_item, parent, false);
        final GalleryDetailViewHolder holder = new GalleryDetailViewHolder();
        holder.imageView = (ImageView) view.findViewById(R.id.img);
        view.setTag(holder);
        return view;
    }

    private static class GalleryDetailViewHolder {
        ImageView imageView;
        /**
         * itemId is the row the cell currently shows; loadedId is the row whose bitmap is
         * displayed, with -1 meaning none.
         */
        long itemId;
        long loadedId;
        boolean loading;
    }
}
