package at.g4g.shakeit;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;

import at.g4g.shakeit.ui.ProgressSpinnerView;
import at.g4g.shakeit.util.Utils;

/**
 * Grid cells of one user's profile pictures (the "profilepictures" loader): the picture once its
 * file is downloaded, else its thumbnail with the download progress. Each cell is tagged with the
 * picture's row id, which the context menu reads.
 */
public class ProfilePictureAdapter extends CursorAdapter {

    public ProfilePictureAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ProgressSpinnerView view = new ProgressSpinnerView(context);
        int size = (int) (96 * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ProgressSpinnerView cell = (ProgressSpinnerView) view;
        cell.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
        int progress = cursor.getInt(cursor.getColumnIndex("transfer_progress"));
        if (progress == 100) {
            cell.setBackground(Utils.getStorageDirectory(context, cursor.getInt(cursor.getColumnIndex("storageType")))
                    + cursor.getString(cursor.getColumnIndex("filename")));
        } else {
            byte[] thumbnail = Base64.decode(cursor.getString(cursor.getColumnIndex("thumbnail")), Base64.DEFAULT);
            cell.setBackground(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
        }
        cell.setProgress(Math.max(progress, 0));
        cell.setSpinnerVisible(progress != 100);
    }
}
