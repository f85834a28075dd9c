/*
 * Adapts a cursor of user rows into contact list rows, with an avatar, name, optional status,
 * selection checkbox and lock switch. swapCursor scans the new cursor once to map each upper-cased
 * first letter of "username" to the first row that starts with it, and getSections and
 * getPositionForSection read that map for fast scrolling. newView inflates a row and wires an
 * avatar click listener. bindView fills the row and stores the user and site ids as tags on the
 * avatar, where that click listener reads them. Filtering runs through whatever
 * FilterQueryProvider is set on the adapter.
 */
package at.g4g.shakeit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Description: Displays a list of ShakeIt users
 */
public class ContactsCursorAdapter extends CursorAdapter implements Filterable, SectionIndexer {

    /**
     * Callback for avatar taps, given the row's user id and site id.
     */
    public interface ContactClickListener {
        void onAvatarClicked(Long userId, Integer siteId);
    }

    private ContactClickListener listener;

    private boolean selectionEnabled;
    private boolean lockEnabled;
    final LayoutInflater inflater;
    protected Context context;
    /**
     * Maps an upper-cased first letter to the position of the first row whose username starts with
     * it, rebuilt on every swapCursor.
     */
    private HashMap<String, Integer> sectionIndex;
    /**
     * Sorted keys of sectionIndex, returned as the sections, so section i maps to the letter
     * sectionTitles[i].
     */
    private String[] sectionTitles;

    public ContactsCursorAdapter(Context context, Cursor c, boolean autoRequery, boolean selectionEnabled,
                                 boolean lockEnabled, ContactClickListener listener) {
        super(context, c, autoRequery);
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.selectionEnabled = selectionEnabled;
        this.lockEnabled = lockEnabled;
        this.context = context;
        this.listener = listener;
        // Passing the same cursor again makes the overridden swapCursor build the section index
        // for the initial data.
        swapCursor(c);
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        sectionIndex = new HashMap<String, Integer>();
        sectionTitles = new String[]{};
        if (cursor != null) {
            int col = -1;
            // Moves to the first row only to look up the "username" column, then breaks; an empty
            // cursor or a missing column leaves col at -1, and the next loop is skipped.
            while (cursor.moveToNext() && (col = cursor.getColumnIndex("username")) != -1) {
                break;
            }
            // Rewinds to before the first row so the indexing loop starts at row 0.
            cursor.moveToPosition(-1);
            sectionIndex = new HashMap<String, Integer>();

            // Index the first letter of each user name for fast scrolling
            while (cursor.moveToNext() && col != -1) {
                String str = cursor.getString(col).substring(0, 1).toUpperCase(Locale.getDefault());
                if (!sectionIndex.containsKey(str)) {
                    // Only the first occurrence is kept, so rows sorted by name give, for example,
                    // "alex", "Anna", "bob" the index {A=0, B=2}.
                    sectionIndex.put(str, cursor.getPosition());
                }
                Set<String> sectionLetters = sectionIndex.keySet();
                ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
                Collections.sort(sectionList);
                // The titles are re-sorted after every row, so they always match the keys found so
                // far, e.g. [A, B] for the example above.
                sectionTitles = new String[sectionList.size()];
                sectionList.toArray(sectionTitles);
            }
        }

        return super.swapCursor(cursor);
    }

    @SuppressLint("InlinedApi")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder h = (ViewHolder) view.getTag();
        // Selection
        h.checkBox.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);
        // The checkbox mirrors the ListView's own checked state for this cursor position, so
        // recycled rows do not keep a stale tick.
        h.checkBox.setChecked(h.listView.isItemChecked(cursor.getPosition()));

        h.lockSwitch.setVisibility(lockEnabled ? View.VISIBLE : View.GONE);
        // Name
        String userName = cursor.getString(cursor.getColumnIndex("username"));
        h.name.setText(userName);

        // Status
        int col = cursor.getColumnIndex("statusMessage");
        if (col != -1 && !cursor.isNull(col)) {
            h.status.setText(this.context.getString(R.string.status_prefix) + " " + cursor.getString(col));
            h.status.setVisibility(View.VISIBLE);
        } else {
            h.status.setVisibility(View.GONE);
        }

        // Avatar
        col = cursor.getColumnIndex("avatarFilename");
        if (col != -1 && !cursor.isNull(col)) {
            h.avatar.setVisibility(View.VISIBLE);
            h.avatar.setImageURI(Uri.parse(cursor.getString(col)));
        } else {
            h.avatar.setImageResource(R.drawable.ic_action_person);
        }
        // The ids are read from the current row; when a column is absent the id stays null and the
        // avatar click is then ignored.
        cursor.moveToPosition(cursor.getPosition());
        // User id
        Long userId = null;
        if(cursor.getColumnIndex("userId") != -1) {
            userId = cursor.getLong(cursor.getColumnIndex("userId"));
        }
        // Site id
        Integer siteId = null;
        if(cursor.getColumnIndex("siteId") != -1) {
            siteId = cursor.getInt(cursor.getColumnIndex("siteId"));
        }
        // These tags are the only link between a bound row and the click listener set in newView.
        h.avatar.setTag(R.id.user_id, userId);
        h.avatar.setTag(R.id.user_site_id, siteId);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v  = inflater.inflate(R.layout.contacts_row, parent, false);
        ViewHolder h = new ViewHolder();
        h.avatar = (ImageView) v.findViewById(R.id.imgAvatar);
        h.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tags come from the last bindView of this recycled view, so the ids always
                // belong to the row now shown.
                Long userId = (Long) view.getTag(R.id.user_id);
                Integer siteId = (Integer) view.getTag(R.id.user_site_id);
                Log.e("Debug", "ContactsCursorAdapter - onClick " + userId + " " + siteId);
                if(userId != null && siteId != null) {
                    listener.onAvatarClicked(userId, siteId);
                }
            }
        });
        h.status = (TextView) v.findViewById(R.id.txtStatus);
        h.name = (TextView) v.findViewById(R.id.txtContactName);
        h.checkBox = (CheckBox) v.findViewById(R.id.chkSelected);
        h.lockSwitch = (Switch) v.findViewById(R.id.swLocked);
        // Assumes the adapter is attached to a ListView, because bindView reads checked items
        // through this reference.
        h.listView = (ListView) parent;
        v.setTag(h);

        return v;
    }

    protected static class ViewHolder {
        ImageView avatar;
        TextView status;
        TextView name;
        CheckBox checkBox;
        Switch lockSwitch;
        ListView listView;
    }

    @Override
    public int getPositionForSection(int section) {
        int pos = 0;
        try {
            // An empty index gives position 0; an out-of-range section or a missing key throws, is
            // caught, and also yields 0.
            pos =  sectionTitles.length == 0 ? 0 : sectionIndex.get(sectionTitles[section]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0, so the section a row belongs to is not computed.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Delegates filtering to the provider set on the adapter; without one it returns null.
        FilterQueryProvider provider = getFilterQueryProvider();
        if (provider != null) {
            return provider.runQuery(constraint);
        }

        return null;
    }
}
