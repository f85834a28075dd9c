/*
 * Binds rows of a user cursor to columns of a horizontal list, showing each user's first name,
 * distance from the stored own location, and avatar. It also indexes the rows by the first letter
 * of their username. swapCursor rebuilds the letter index each time a new cursor arrives, and
 * getSections and getPositionForSection read that index. Row views are inflated once in newView
 * and reused in bindView through a ViewHolder kept in the view's tag.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.model.ModelException;

import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class LookAroundResultAdapter extends CursorAdapter implements SectionIndexer {
	private ShakeItDatabase database;
    final LayoutInflater inflater;
    /**
     * Caches the child views of one row so bindView need not look them up again; stored as the row
     * view's tag.
     */
    protected static class ViewHolder {
        ImageView avatar;
        TextView nameLabel;
        TextView distanceLabel;
        HorizontalListView listView;
    }

    protected Context context;
    /**
     * Maps an upper-case first letter to the cursor position of the first row with that letter;
     * sections holds the same letters, sorted.
     */
    private HashMap<String, Integer> sectionPositions;
    private String[] sections;

    public LookAroundResultAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.database = ShakeItDatabase.getInstance(this.context);
        this.sectionPositions = new HashMap<>();
        this.sections = new String[0];
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // The index is reset before anything else, so a null cursor leaves no sections and
        // getPositionForSection returns 0.
        this.sectionPositions = new HashMap<>();
        this.sections = new String[0];

        if(c == null){
            return super.swapCursor(c);
        } else {
            this.sectionPositions = new HashMap<>();
            int usernameIndex = c.getColumnIndex("username");
            // Starts before the first row so the loop visits every row; each username must be
            // non-null and non-empty for the substring call.
            c.moveToPosition(-1);
            while(c.moveToNext()){
                String sectionValue = c.getString(usernameIndex);
                sectionValue = sectionValue.substring(0, 1).toUpperCase(Locale.getDefault());
                // Only the first position per letter is kept, so usernames "anna", "Ben" and
                // "alex" at rows 0 to 2 give A to 0 and B to 1, with sections [A, B].
                if(!this.sectionPositions.containsKey(sectionValue)){
                    this.sectionPositions.put(sectionValue, c.getPosition());
                }
                Set<String> keys = this.sectionPositions.keySet();
                ArrayList<String> keyList = new ArrayList<>(keys);
                Collections.sort(keyList); // Sections in alphabetical order
                this.sections = new String[keyList.size()];
                keyList.toArray(this.sections);
            }
            return super.swapCursor(c);
        }

    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

		try {
			this.database.getUserByUserId(cursor.getLong(cursor.getColumnIndex("userId")), cursor.getInt(cursor.getColumnIndex("siteId")));
		} catch (ModelException e) {
			e.printStackTrace();
		}

		String userName = cursor.getString(cursor.getColumnIndex("username"));

		// Only the text before the first space is shown, so "Anna Maria" appears as "Anna".
		if (userName.contains(" ")) {
			String firstName = userName.substring(0, userName.indexOf(" "));
			holder.nameLabel.setText(firstName);
		} else {
			holder.nameLabel.setText(userName);
		}

        AppConfiguration conf = new AppConfiguration(this.context);
        Float currentUserLat = conf.getFloat("latitude");
        Float currentUserLong = conf.getFloat("longitude");
        Locale locale = Locale.getDefault();
        String distance;
        // A missing own coordinate in the configuration, or a null coordinate in the row, yields
        // the unknown-distance text instead of a number.
        if(currentUserLat == null || currentUserLong == null
                || cursor.isNull(cursor.getColumnIndex("latitude"))
                || cursor.isNull(cursor.getColumnIndex("longitude"))){
            distance = this.context.getString(R.string.unknown_distance);
        } else {
            Location currentUserLocation = new Location("");
            Location userLocation = new Location("");
            currentUserLocation.setLatitude(currentUserLat);
            currentUserLocation.setLongitude(currentUserLong);
            userLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
            userLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
            // Distance in meters
            float locationDistance = currentUserLocation.distanceTo(userLocation);
            // Meters below 1000 meters, otherwise kilometers with one decimal
            distance = locationDistance < 1000 ? String.format(locale, "%.0fm", locationDistance) : String.format(locale, "%.1fkm", locationDistance / 1000);
        }

        // With 850.4 m the label reads "850m", and with 12345 m it reads "12.3km", using the
        // default locale's decimal mark.
        holder.distanceLabel.setText(distance);

        int colIndex = cursor.getColumnIndex("avatarFilename");
        if(!cursor.isNull(colIndex)){
            Bitmap bitmap = BitmapFactory.decodeFile(cursor.getString(colIndex));
            holder.avatar.setImageBitmap(bitmap);
        } else {
            holder.avatar.setImageResource(R.drawable.ic_action_person);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.look_around_result_column, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) view.findViewById(R.id.imgAvatar);
        holder.nameLabel = (TextView) view.findViewById(R.id.label);
        holder.distanceLabel = (TextView) view.findViewById(R.id.detailLabel);
        // The parent passed to newView is assumed to be the HorizontalListView and is cast
        // directly.
        holder.listView = (HorizontalListView) parent;

        view.setTag(holder);
        return view;
    }

    @Override
    public int getPositionForSection(int section) {
        // Otherwise section must be a valid index into sections, and the result is the first row
        // position with that letter.
        if(this.sections.length == 0){
            return 0;
        } else {
            return this.sectionPositions.get(this.sections[section]);
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return this.sections;
    }
}
