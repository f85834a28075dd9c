/*
 * Binds roster rows through a RosterRowHolder kept as each row's tag. newView inflates
 * contacts_row, hides the locked switch and stores the parent, cast to ListView, in the holder.
 * bindView sets the checkbox, name, status and avatar for the current cursor row. The checkbox
 * only reflects the ListView's checked state for the cursor position; it never changes that state,
 * so the list's own choice handling decides what is selected.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Roster rows (users or chats): avatar, name and status message. With multi-select on, each row
 * shows a checkbox that mirrors the ListView's checked state.
 */
public class RosterListCursorAdapter extends CursorAdapter {

    /**
     * Stored as the tag of each row view in newView; subclasses rewrite statusView.
     */
    protected static class RosterRowHolder {
        ImageView avatarView;
        TextView nameView;
        TextView statusView;
        CheckBox checkBox;
        /**
         * The parent passed to newView, kept so bindView can ask it whether a position is checked.
         */
        ListView listView;
    }

    final LayoutInflater inflater;
    protected Context context;
    /**
     * Fixed at construction; it controls both the checkbox's visibility and whether it can show as
     * checked.
     */
    private boolean selectMultiple;

    public RosterListCursorAdapter(Context context, Cursor c, boolean autoRequery, boolean selectMultiple) {
        super(context, c, autoRequery);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.selectMultiple = selectMultiple;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RosterRowHolder holder = (RosterRowHolder) view.getTag();
        holder.checkBox.setVisibility(selectMultiple ? View.VISIBLE : View.GONE);
        // With multi-select off the box is hidden and unchecked, whatever the list reports.
        holder.checkBox.setChecked(selectMultiple && holder.listView.isItemChecked(cursor.getPosition()));

        holder.nameView.setText(cursor.getString(cursor.getColumnIndex("username")));

        // getColumnIndex returns -1 for a missing column, so cursors without statusMessage, or
        // with null in it, get an empty status; "Busy" becomes the prefix string, a space, then
        // "Busy".
        int col = cursor.getColumnIndex("statusMessage");
        if (col != -1 && !cursor.isNull(col)) {
            holder.statusView.setText(this.context.getString(R.string.status_prefix) + " " + cursor.getString(col));
        } else {
            // Cleared explicitly because a reused row would otherwise keep the previous row's
            // status.
            holder.statusView.setText("");
        }

        col = cursor.getColumnIndex("avatarFilename");
        if (col != -1 && !cursor.isNull(col)) {
            // The filename is parsed as a URI here, not decoded as a file path.
            holder.avatarView.setImageURI(Uri.parse(cursor.getString(col)));
        } else {
            holder.avatarView.setImageResource(R.drawable.ic_action_person);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.contacts_row, parent, false);
        RosterRowHolder holder = new RosterRowHolder();
        holder.avatarView = (ImageView) v.findViewById(R.id.imgAvatar);
        holder.nameView = (TextView) v.findViewById(R.id.txtContactName);
        holder.statusView = (TextView) v.findViewById(R.id.txtStatus);
        holder.checkBox = (CheckBox) v.findViewById(R.id.chkSelected);
        // The locked switch in the shared layout is hidden in every row of this adapter.
        v.findViewById(R.id.swLocked).setVisibility(View.GONE);
        // This cast throws if the adapter is attached to anything other than a ListView.
        holder.listView = (ListView) parent;
        v.setTag(holder);
        return v;
    }
}
