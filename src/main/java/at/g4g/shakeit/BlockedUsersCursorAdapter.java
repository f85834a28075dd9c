/*
 * Binds rows of a blocked-users cursor into list rows. Each row shows an avatar, the username, a
 * place name once a background locality lookup replies, and an unblock button. newView inflates a
 * row once and keeps its widgets in a ViewHolder set as the row's tag. bindView runs for each
 * cursor position, and again whenever a row view is recycled; it fills the holder and writes the
 * row's userId and siteId onto the avatar and the button as view tags. The click listeners built
 * in newView read those tags at click time, so they act on whatever row the view shows now, and
 * pass the ids to the BlockedUserListener.
 */
package at.g4g.shakeit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.g4g.shakeit.util.GetLocalityTask;

public class BlockedUsersCursorAdapter extends CursorAdapter {
    /**
     * Callbacks fired by a row's avatar and unblock button. They receive ids only when the bound
     * row had both a userId and a siteId column.
     */
    public interface BlockedUserListener {
        public void showUserProfile(Long userId, final Integer siteId);

        public void unblockUser(long userId, int siteId);
    }

    /**
     * Caches a row's child views so binding does not repeat findViewById; it is stored as the row
     * view's tag in newView.
     */
    protected static class ViewHolder {
        ImageView avatarView;
        TextView descriptionView;
        Button unblockButton;
        ListView listView;
    }

    final LayoutInflater inflater;
    protected Context context;
    private BlockedUserListener listener;

    public BlockedUsersCursorAdapter(Context context, Cursor c, boolean autoRequery, BlockedUserListener listener) {
        super(context, c, autoRequery);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.listener = listener;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        // The tag was set in newView, so this cast needs every bound view to have come from this
        // adapter's newView.
        final ViewHolder holder = (ViewHolder) view.getTag();

        final String username = cursor.getString(cursor.getColumnIndex("username"));
        if (username != null) {
            holder.descriptionView.setText(username);
        } else {
            // Cleared explicitly because a recycled row would otherwise keep the previous row's
            // name.
            holder.descriptionView.setText("");
        }
        // Identifies this binding so a lookup started for an earlier row leaves the text alone.
        final Object bindToken = new Object();
        holder.descriptionView.setTag(bindToken);

        final int avatarIndex = cursor.getColumnIndex("avatarFilename");
        // A missing column (index -1) and a null filename both fall back to the placeholder person
        // icon.
        if (avatarIndex == -1 || cursor.isNull(avatarIndex)) {
            holder.avatarView.setImageResource(R.drawable.ic_action_person);
        } else {
            holder.avatarView.setVisibility(View.VISIBLE);
            holder.avatarView.setImageBitmap(BitmapFactory.decodeFile(cursor.getString(avatarIndex)));
        }

        // The locality lookup runs only when both latitude and longitude are present.
        if (!(cursor.isNull(cursor.getColumnIndex("latitude")) || cursor.isNull(cursor.getColumnIndex("longitude")))) {
            // The Handler is created on the thread that calls bindView, which is the list's UI
            // thread, so its callback may update the text view. Message code 1001 carries the
            // locality text in obj.
            GetLocalityTask glt = new GetLocalityTask(context,
                    new Handler(
                            new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    switch (msg.what) {
                                        case 1001:
                                            // A recycled row has been given a new token by now, so
                                            // a late reply for the row it showed before is dropped
                                            // instead of overwriting the new row's text.
                                            if (holder.descriptionView.getTag() != bindToken) {
                                                break;
                                            }
                                            if (username == null) {
                                                holder.descriptionView.setText(String.format("%s", msg.obj));
                                            } else {
                                                // Example: username "user1" and locality "Graz" show
                                                // "user1 - Graz"; with a null username only "Graz"
                                                // is shown.
                                                holder.descriptionView.setText(String.format("%s - %s", username, msg.obj));
                                            }
                                            break;
                                    }
                                    // Returning false lets the Handler also run its own
                                    // handleMessage, which does nothing for a plain Handler.
                                    return false;
                                }
                            }
                    ),
                    cursor.getDouble(cursor.getColumnIndex("latitude")),
                    cursor.getDouble(cursor.getColumnIndex("longitude")));
            glt.execute();
        }

        // Null when the cursor lacks the column; the click listeners treat a null id as a reason
        // to do nothing.
        final Long userId = cursor.getColumnIndex("userId") != -1 ? cursor.getLong(cursor.getColumnIndex("userId")) : null;
        final Integer siteId = cursor.getColumnIndex("siteId") != -1 ? cursor.getInt(cursor.getColumnIndex("siteId")) : null;
        // The tags are overwritten on every bind, so a recycled view never carries a previous
        // row's ids into a click.
        holder.avatarView.setTag(R.id.user_id, userId);
        holder.avatarView.setTag(R.id.user_site_id, siteId);
        holder.unblockButton.setTag(R.id.user_id, userId);
        holder.unblockButton.setTag(R.id.user_site_id, siteId);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView adds the row itself.
        final View view = inflater.inflate(R.layout.blocked_user_row, parent, false);

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.avatarView = (ImageView) view.findViewById(R.id.imgAvatar);
        viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // User profile
                final Long userId = (Long) view.getTag(R.id.user_id);
                final Integer siteId = (Integer) view.getTag(R.id.user_site_id);
                // Both ids must be present; a row bound without those columns produces no
                // callback.
                if (userId != null && siteId != null) {
                    listener.showUserProfile(userId, siteId);
                }
            }
        });
        viewHolder.descriptionView = (TextView) view.findViewById(R.id.txtUserDescription);
        viewHolder.unblockButton = (Button) view.findViewById(R.id.btnUnblockUser);
        viewHolder.unblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unblock user
                final Long userId = (Long) view.getTag(R.id.user_id);
                final Integer siteId = (Integer) view.getTag(R.id.user_site_id);
                if (userId != null && siteId != null) {
                    listener.unblockUser(userId, siteId);
                }
            }
        });
        // The parent passed to newView is cast to ListView, so this adapter must be attached to a
        // ListView.
        viewHolder.listView = (ListView) parent;

        view.setTag(viewHolder);
        return view;
    }
}
