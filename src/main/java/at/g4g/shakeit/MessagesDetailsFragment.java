/*
 * Shows the details of one chat message: the message itself, rendered by a MessagesCursorAdapter,
 * and who has read it. Chats of type 0 show a single read date from the message row, while type 1
 * loads the readers through a DatabaseLoader into an expandable list. Avatar taps in that list
 * look up the user and hand it to the activity's MessagesFragmentEventsListener.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.g4g.shakeit.db.DatabaseLoader;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import java.nio.charset.Charset;
import java.util.Calendar;

public class MessagesDetailsFragment extends Fragment
		implements LoaderManager.LoaderCallbacks, MessageDetailsExpandableListAdapter.AvatarClickListener, MessagesCursorAdapter.MessageChangeListener {
	View view;
	TextView readLabel;
	TextView readDateLabel;
	Chat chat;
	Long messageId;
	final Charset utf8 = Charset.forName("UTF-8");
	MessagesFragment.MessagesFragmentEventsListener listener;
	ExpandableListView readByList;
	private MessageDetailsExpandableListAdapter messageAdapter;
	ShakeItDatabase database = ShakeItDatabase.getInstance(getActivity());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_messages_details, container, false);
		readLabel = (TextView) view.findViewById(R.id.txtMessageRead);
		readDateLabel = (TextView) view.findViewById(R.id.txtMessageReadDate);
		this.messageId = getArguments().getLong("message_id");

		this.chat = (Chat) getArguments().getSerializable("chat");
		// The adapter is used only to build and bind one row for this message, not as a list
		// adapter.
		MessagesCursorAdapter messagesCursorAdapter = new MessagesCursorAdapter(inflater.getContext(), null, false, this.chat, this);

		// Cursor for the single message, bound into the row and then read for its read date; it is
		// closed in both branches below.
		Cursor c = this.database.getChatMessage(this.chat.getId(), this.messageId, null);
		View messageView = messagesCursorAdapter.newView(null, null, container);
		messagesCursorAdapter.bindView(messageView, getActivity(), c);

		LinearLayout container2 = (LinearLayout) view.findViewById(R.id.fragment_messages_details_container);
		ViewGroup.LayoutParams lp = messageView.getLayoutParams();
		lp.height = -50;
		container2.addView(messageView, 0);

		// A null readDate means the message is not read yet, so only the not-read text is shown
		// and the date label is left unchanged.
		if(this.chat.getType() == 0) {
			Calendar timestamp = Calendar.getInstance();
			if (!c.isNull(c.getColumnIndex("readDate"))) {
				timestamp.setTimeInMillis(c.getLong(c.getColumnIndex("readDate")));
				Pair<String, String> hasReadDate = Utils.formatRelativeTime(getActivity(), timestamp.getTime(), true);
				this.readLabel.setText(getString(R.string.message_read_date));
				this.readDateLabel.setText(hasReadDate.first + " " + hasReadDate.second);
			} else {
				this.readLabel.setText(getString(R.string.message_not_read_date));
			}
			c.close();
		} else {
			// readByList is found here for every non-zero type but filled only for type 1 in
			// onActivityCreated, which runs after onCreateView.
			this.readByList = (ExpandableListView) view.findViewById(R.id.expLVHasRead);
			c.close();
		}

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			this.listener = (MessagesFragment.MessagesFragmentEventsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MessagesFragmentEventsListener");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onMessageHasChanged(View view, long chatId) {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(this.chat.getType() == 1){
			this.messageAdapter = new MessageDetailsExpandableListAdapter(null, getActivity(), this);
			// Loader id -1 is this fragment's only loader; its results arrive in onLoadFinished
			// and become the group cursor.
			getLoaderManager().initLoader(-1, null, this);
			this.readByList.setAdapter(messageAdapter);

		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		this.applyCursor(loader, (Cursor) cursor);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Parameters go to the loader in the order message id, then chat id.
		Object[] params = {this.messageId, this.chat.getId()};

		return new DatabaseLoader(getActivity(), "at.g4g.shakeit.db.usershasreadmessage", params);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	public void applyCursor(Loader<Cursor> loader, Cursor cursor) {
		// Replaces the adapter's group cursor with the loaded readers.
		this.messageAdapter.setGroupCursor(cursor);
	}

	@Override
	public void onAvatarClick(Long userId, Integer userSiteId) {
		// A user not in the local database yields null, and nothing happens; a ModelException is
		// only printed.
		try {
			User user = this.database.getUserByUserId(userId, userSiteId);
			if (user != null) {
				this.listener.onShowUserProfile(user);
			}
		} catch (ModelException e) {
			e.printStackTrace();
		}
	}
}
