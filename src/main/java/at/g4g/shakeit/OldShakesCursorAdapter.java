/*
 * Fills rows with the view-holder pattern. newView inflates old_shake_row, caches its three child
 * views in a ViewHolder stored as the row's tag, and attaches the avatar click listener once.
 * bindView fills a possibly reused row from the current cursor row and stores that row's user id
 * and site id as tags on the avatar view. The click listener reads those tags back, so a tap
 * reports the user last bound to the row, not the one present when the row was created. Every
 * column is looked up by name.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Rows for the users found by earlier shakes (loader "oldshakes"): avatar, name, and when and how
 * far away the shake was. Tapping the avatar asks the listener for the profile.
 */
public class OldShakesCursorAdapter extends CursorAdapter {
    public interface OldShakesProfileListener {
        /**
         * userId and siteId are the tag values bindView stored on the tapped avatar.
         */
        public void showUserProfile(Long userId, Integer siteId);
    }

    protected static class ViewHolder {
        ImageView avatarView;
        TextView usernameView;
        TextView shakeView;
    }

    /**
     * Obtained once from the context in the constructor and used by every newView call.
     */
    final LayoutInflater inflater;
    private OldShakesProfileListener listener;

    public OldShakesCursorAdapter(Context context, Cursor c, boolean autoRequery, OldShakesProfileListener listener) {
        super(context, c, autoRequery);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was stored as the tag in newView, so the child views are not searched again.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.usernameView.setText(cursor.getString(cursor.getColumnIndex("username")));

        int avatarIndex = cursor.getColumnIndex("avatarFilename");
        // A null avatarFilename falls back to the default person icon.
        if (cursor.isNull(avatarIndex)) {
            holder.avatarView.setImageResource(R.drawable.ic_action_person);
        } else {
            // The column holds a file path, which is decoded directly into a bitmap.
            holder.avatarView.setImageBitmap(BitmapFactory.decodeFile(cursor.getString(avatarIndex)));
        }

        // The shake time is stored in seconds; the distance in metres, when the server gave one.
        String text = DateUtils.getRelativeTimeSpanString(cursor.getLong(cursor.getColumnIndex("timestamp")) * 1000).toString();
        int distanceIndex = cursor.getColumnIndex("distance");
        // Without a distance the text is only the relative time; with one, e.g. 850 gives " -
        // 850m" and 2345 gives " - 2.3km", in the default locale's number format.
        if (!cursor.isNull(distanceIndex)) {
            float distance = cursor.getFloat(distanceIndex);
            text += distance < 1000 ? String.format(Locale.getDefault(), " - %.0fm", distance)
                    : String.format(Locale.getDefault(), " - %.1fkm", distance / 1000);
        }
        holder.shakeView.setText(text);

        // Tags keep the row's identity on the view itself, so a recycled row reports its current
        // user.
        holder.avatarView.setTag(R.id.user_id, cursor.getLong(cursor.getColumnIndex("userId")));
        holder.avatarView.setTag(R.id.user_site_id, cursor.getInt(cursor.getColumnIndex("siteId")));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.old_shake_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.avatarView = (ImageView) view.findViewById(R.id.imgAvatar);
        holder.usernameView = (TextView) view.findViewById(R.id.txtUsername);
        holder.shakeView = (TextView) view.findViewById(R.id.txtStatus);
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The casts match the types bindView stored: getLong boxed to Long and getInt
                // boxed to Integer.
                listener.showUserProfile((Long) v.getTag(R.id.user_id), (Integer) v.getTag(R.id.user_site_id));
            }
        });
        view.setTag(holder);
        return view;
    }
}
