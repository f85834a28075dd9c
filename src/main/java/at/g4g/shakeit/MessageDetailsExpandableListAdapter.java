/*
 * Lists, for one message, the users who have read it, as group rows of an expandable list with no
 * children. Each row shows the avatar, username and relative read time from the group cursor.
 * Avatars load asynchronously through the shared ImageLoader and are skipped when the recycled row
 * already shows the same file. A tap on an avatar reports the user id and site id, stored as view
 * tags, to the AvatarClickListener.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Calendar;

public class MessageDetailsExpandableListAdapter extends CursorTreeAdapter {

	private static class GroupViewHolder {
		ImageView avatar;
		TextView usernameLabel;
		TextView readDateLabel;
		/**
		 * Path whose load last finished in this row, used to skip reloading the same avatar when
		 * the view is recycled.
		 */
		String loadedAvatarPath;
	}

	private LayoutInflater inflater;
	private AvatarClickListener listener;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	public interface AvatarClickListener {
		public void onAvatarClick(Long userId, Integer userSiteId);
	}

	public MessageDetailsExpandableListAdapter(Cursor cursor, Context context, AvatarClickListener listener) {
		super(cursor, context);

		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor cursor) {
		// Returning null gives every group no children.
		return null;
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {

		View view = this.inflater.inflate(R.layout.message_details_row, parent, false);

		GroupViewHolder holder = new GroupViewHolder();
		holder.avatar = (ImageView) view.findViewById(R.id.avatar);
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Long userId = (Long) v.getTag(R.id.user_id);
				Integer userSiteId = (Integer) v.getTag(R.id.user_site_id);
				if (userId != null && userSiteId != null) {
					listener.onAvatarClick(userId, userSiteId);
				}
			}
		});
		holder.usernameLabel = (TextView) view.findViewById(R.id.txtUserName);
		holder.readDateLabel = (TextView) view.findViewById(R.id.txtHasReadDate);
		view.setTag(holder);

		return view;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {

		final GroupViewHolder holder = (GroupViewHolder) view.getTag();

		if (cursor.isNull(cursor.getColumnIndex("avatarFilename"))) {
			holder.avatar.setImageResource(R.drawable.ic_action_person);
			holder.loadedAvatarPath = null;
		} else {
			final String avatarFilename = cursor.getString(cursor.getColumnIndex("avatarFilename"));

			// Keeps the current image only if the same path finished loading into this holder and
			// the view still has a drawable.
			if (holder.loadedAvatarPath != null && holder.loadedAvatarPath.equals(avatarFilename) && holder.avatar.getDrawable() != null) {
				Log.d("MessageDetailsExpandableListAdapter", "Avatar already loaded!");
			} else {
				this.imageLoader.displayImage("file://" + avatarFilename, holder.avatar, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);

						holder.loadedAvatarPath = avatarFilename;
					}
				});
			}
		}

		holder.usernameLabel.setText(cursor.getString(cursor.getColumnIndex("username")));

		// getColumnIndex returns -1 when the cursor lacks the column, which gives a null tag
		// instead of an exception.
		Long userId = (cursor.getColumnIndex("userId") != -1) ? cursor.getLong(cursor.getColumnIndex("userId")) : null;
		Integer userSiteId = (cursor.getColumnIndex("siteId") != -1) ? cursor.getInt(cursor.getColumnIndex("siteId")) : null;
		holder.avatar.setTag(R.id.user_id, userId);
		holder.avatar.setTag(R.id.user_site_id, userSiteId);

		Calendar timestamp = Calendar.getInstance();
		// The timestamp column holds milliseconds since the epoch.
		timestamp.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("timestamp")));
		Pair<String, String> readDate = Utils.formatRelativeTime(context, timestamp.getTime(), true);
		holder.readDateLabel.setText(context.getString(R.string.message_read_date) + " " + readDate.first
				+ " " + readDate.second);
	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		return null;
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
	}
}
