/*
 * Fills a grid of visitors from a cursor with the columns _id, username, last_visited and
 * avatarFilename. Each cell shows the name, a relative visit time and an avatar decoded in an
 * AsyncTask. A ViewHolder stored in the view's tag records which row the view shows and which
 * avatar it holds, so a recycled view never takes a thumbnail that arrives late for an earlier
 * row.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import java.util.Date;

public class VisitorsAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public VisitorsAdapter(Context context, Cursor cursor, boolean autoRequest) {
        super(context, cursor, autoRequest);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final ViewHolder holder = (ViewHolder)view.getTag();

        holder.labelView.setText(cursor.getString(cursor.getColumnIndex("username")));

        // last_visited holds seconds and is multiplied by 1000 for Date; the first formatted part
        // is shown unless it is empty, in which case the second is used.
        Pair<String,String> lastVisitedText = Utils.formatRelativeTime(context, new Date(cursor.getLong(cursor.getColumnIndex("last_visited")) * 1000), true);
        holder.countView.setText((lastVisitedText.first.isEmpty() ? lastVisitedText.second : lastVisitedText.first));

        final long id = cursor.getLong(cursor.getColumnIndex("_id"));

        // A recycled view now shows another row: the white placeholder replaces the old avatar and
        // the loading state is reset so a new load starts below.
        if (holder.id != id) {
            holder.loading = false;
            holder.loadedId = -1;
            holder.avatar.setImageResource(android.R.color.white);
        }

        holder.id = id;

        // No load starts while one for this row is running or once its avatar is shown, so
        // rebinding the same row decodes nothing again.
        if (!holder.loading && holder.loadedId != id) {
            holder.loading = true;

            final AsyncTask<String, Void, Bitmap> loader = new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    Bitmap bitmap = BitmapFactory.decodeFile(params[0]);
                    // Without a file name the built-in profile image is returned instead.
                    if (params[0] == null) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ib_profile);
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // If the id change during load, we don't really need this thumbnail
                    if (holder.id == id) {

                        holder.avatar.setImageBitmap(bitmap);
                        holder.loadedId = id;
                        holder.loading = false;
                    }
                }
            };

            loader.execute(cursor.getString(cursor.getColumnIndex("avatarFilename")));

        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.visitors_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView)view.findViewById(R.id.img);
        holder.countView = (TextView) view.findViewById(R.id.txtCount);
        holder.labelView = (TextView) view.findViewById(R.id.txtLabel);
        view.setTag(holder);
        return view;
    }

    /**
     * id is the row currently bound, loadedId the row whose avatar is shown, -1 for none, and
     * loading whether a decode for id is in progress.
     */
    private static class ViewHolder {
        public ImageView avatar;
        public TextView labelView;
        public TextView countView;
        public long id;

        public long loadedId;
        public boolean loading;
    }
}
