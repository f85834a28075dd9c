/*
 * Binds rows of an exchanged-media cursor to square ImageViews. newView builds a center-cropped
 * ImageView of 90dp per side, sized from the display density read once in the constructor.
 * bindView fills it from the row: a finished transfer shows the decoded image file and reports its
 * path to the ImageListener when tapped, and any other row shows a download icon.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import at.g4g.shakeit.util.Utils;

/**
 * An adapter which populates an ImageView with a thumbnail of an exchanged image.
 */
public class MediaThumbnailAdapter extends CursorAdapter {

    Context context;
    private float density;
    private ImageListener listener;

    public MediaThumbnailAdapter(Context context, Cursor c, boolean autoRequery,
                                 ImageListener listener) {
        super(context, c, autoRequery);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        density = context.getResources().getDisplayMetrics().density;
        this.listener = listener;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        ImageView v = (ImageView) view;
        // Only a transfer_progress of exactly 100 counts as downloaded; any other value shows the
        // download icon.
        if (cursor.getInt(cursor.getColumnIndex("transfer_progress")) == 100) {
            int storageType = cursor.getInt(cursor.getColumnIndex("storageType"));
            final String relativeFilePath = Utils.getStorageDirectory(context, storageType);
            // The storage directory for the row's storageType and the filename are concatenated
            // with no separator added between them.
            String absoluteFilePath = relativeFilePath
                    + cursor.getString(cursor.getColumnIndex("filename"));
            // The whole file is decoded at full size on every bind.
            v.setImageBitmap(BitmapFactory.decodeFile(absoluteFilePath));
            final String path = absoluteFilePath;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageClick(path);
                }
            });
        }
        else {
            v.setImageResource(R.drawable.ic_action_download);
            // Views are recycled, so the click listener left by an earlier finished row is cleared
            // here.
            v.setOnClickListener(null);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ImageView imgview = new ImageView(this.context);
        final int sizeInDp = 90;
        // Converts dp to pixels with rounding: at density 2.0, 90 * 2.0 + 0.5 = 180.5, cast to 180
        // px; at density 1.5 the result is 135 px.
        int dimensionInPx = (int) (sizeInDp * density + 0.5f);
        imgview.setLayoutParams(new AbsListView.LayoutParams(dimensionInPx, dimensionInPx));
        imgview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Padding is given in raw pixels and is not scaled by density.
        imgview.setPadding(8, 8, 8, 8);
        return imgview;
    }

    final LayoutInflater inflater;

    public interface ImageListener {
        public void onImageClick (String path);
    }
}
