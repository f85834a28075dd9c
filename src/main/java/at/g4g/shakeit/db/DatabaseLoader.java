/*
 * A CursorLoader that chooses one of a fixed set of named queries by its name string, runs it
 * against ShakeItDatabase in loadInBackground, and reloads when told that tables it reads have
 * changed. The constructor maps the name to the tables its query depends on. While started, the
 * loader is registered on the default EventBus; onEventMainThread compares the table names in each
 * StringArrayHolder event with that list and calls onContentChanged on a match. The paging methods
 * and the contacts filter change fields the queries read and then trigger a reload.
 */
package at.g4g.shakeit.db;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.util.Log;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.events.StringArrayHolder;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Pair;

import de.greenrobot.event.EventBus;

public class DatabaseLoader extends CursorLoader {
	/**
	 * The shared database helper obtained from ShakeItDatabase.getInstance; every query in
	 * loadInBackground goes through it.
	 */
	final private ShakeItDatabase dao;

	/**
	 * Positional arguments whose types depend on the loader name. They are cast in
	 * loadInBackground, so a wrong type gives a ClassCastException and a short array gives an
	 * ArrayIndexOutOfBoundsException at load time.
	 */
	private Object[] args;
	/**
	 * Supplies the login pair for several queries and the moments reload count.
	 */
	private BaseConfiguration session;

	/**
	 * The row limits only grow through the load-more methods. Each growth is followed by
	 * onContentChanged, so the query reruns with the larger limit.
	 */
	private int momentLimit;
	/**
	 * Starts at 26 and grows by 26 with each loadMoreMessages call.
	 */
	private int messageLimit = 26;
	/**
	 * Starts at 5 and grows by 5 with each loadMoreComments call.
	 */
	private int commentLimit = 5;

	private String loaderName;
	/**
	 * Search text wrapped in % wildcards, or "%" alone when no search text is set.
	 */
	private String contactsFilter = "%"; // <--- SQL wildcard

	/**
	 * Stays empty for names not listed in the constructor, such as "at.g4g.shakeit.db.moment", so
	 * those loaders never reload on update events.
	 */
	final private String[] tables; // Hold all tables to check for updated if update intent is received

	/**
	 *
	 * @param name The name of the query this loader runs
	 * @param args Arguments needed by the loader's query
	 */
	public DatabaseLoader(Context ctx, String name, Object[] args) {
		super(ctx);
		dao = ShakeItDatabase.getInstance(ctx);
		session = new AppConfiguration(ctx);

		// Starts at 10000 and grows by the configured moments reload count with each
		// loadMoreMoments call.
		momentLimit = 10000;

		this.loaderName = name;

		// Get affected tables for this query
		if (loaderName.equals("at.g4g.shakeit.db.roster")) {
			tables = new String[]{"user", "file_store"};
		} else if(loaderName.equals("at.g4g.shakeit.db.roster.withoutself")) {
			tables = new String[]{"user", "file_store"};
		} else if (loaderName.equals("at.g4g.shakeit.db.chatlist")) {
			tables = new String[]{"chat", "file_store", "user", "groups", "message", "message_flags"};
		} else if (loaderName.equals("at.g4g.shakeit.db.messages")) {
			tables = new String[] {"message", "message_attachment", "message_flags", "file_store", "user"};
		} else if(loaderName.equals("at.g4g.shakeit.db.messageswithouthiddenmessages")) {
			tables = new String[] {"message", "message_attachment", "message_flags", "file_store", "user", "hidden_chat_messages"};
		} else if (loaderName.equals("at.g4g.shakeit.db.oldshakes")) {
			tables = new String[] {"user", "old_shakes"};
		} else if (loaderName.equals("at.g4g.shakeit.db.incomingshakes")) {
			tables = new String[] {"user", "incoming_shakes"};
		} else if (loaderName.equals("at.g4g.shakeit.db.incomingsexyrequests")) {
			tables = new String[] {"user", "incoming_sexy_requests"};
		} else if (loaderName.equals("at.g4g.shakeit.db.lookaroundresults")) {
			tables = new String[] {"user", "look_around_results"};
		} else if (loaderName.equals("at.g4g.shakeit.db.profilepictures")) {
			tables = new String[] {"profile_picture", "file_store"};
		} else if (loaderName.equals("at.g4g.shakeit.db.groupmembers")) {
			tables = new String[] {"group_member"};
		} else if (loaderName.equals("at.g4g.shakeit.db.groupmemberchooser")) {
			tables = new String[] {"user", "group_member"};
		} else if (loaderName.equals("at.g4g.shakeit.db.moments.public")) {
			tables = new String[] {"user", "moment", "file_store", "moment_attachment", "moment_comment"};
		} else if (loaderName.equals("at.g4g.shakeit.db.moments.allfriends")) {
			tables = new String[] {"user", "moment", "file_store", "moment_attachment", "moment_comment"};
		} else if (loaderName.equals("at.g4g.shakeit.db.moments.friend")) {
			tables = new String[] {"user", "moment", "file_store", "moment_attachment", "moment_comment"};
		} else if (loaderName.equals("at.g4g.shakeit.db.moments.own")) {
			tables = new String[] {"user", "moment", "file_store", "moment_attachment", "moment_comment"};
		} else if (loaderName.equals("at.g4g.shakeit.db.moments.newlikeandcomment")) {
			tables = new String[] {"user", "moment", "file_store", "moment_attachment", "moment_comment", "new_like", "new_comment"};
		} else if (loaderName.equals("at.g4g.shakeit.db.moment.comments")) {
			tables = new String[] {"user", "moment_comment"};
		} else if (loaderName.equals("at.g4g.shakeit.db.exchangedmedia")) {
			tables = new String[] {"exchanged_media", "file_store"};
		} else if (this.loaderName.equals("at.g4g.shakeit.db.contacts.all")) {
			tables = new String[] {"user", "phone_contact"};
		} else if (this.loaderName.equals("at.g4g.shakeit.db.contacts.phone")) {
			tables = new String[] {"phone_contact"};
		} else if (this.loaderName.equals("at.g4g.shakeit.db.contacts.shakeit")) {
			tables = new String[] {"user"};
		} else if (this.loaderName.equals("at.g4g.shakeit.db.visitors")) {
			tables = new String[] {"user", "visitor"};
		} else if (this.loaderName.equals("at.g4g.shakeit.db.requests.friends")) {
			tables = new String[] {"user", "incoming_shakes", "look_around_requests"};
		} else if (this.loaderName.equals("at.g4g.shakeit.db.requests.text")) {
			tables = new String[] {"incoming_shakes", "look_around_requests"};
		} else if (this.loaderName.equals("at.g4g.shakeit.db.blockedusers")) {
			tables = new String[] {"blocked_user", "user"};
		} else if (this.loaderName.equals("at.g4g.shakeit.db.usershasreadmessage")) {
			tables = new String[] {"user", "user_has_read_message_in_group_chat"};
		} else if (this.loaderName.equals("at.g4g.shakeit.db.getallchats")) {
			tables = new String[] {"user", "groups", "chat"};
		} else if (this.loaderName.equals("at.g4g.shakeit.db.getSexyAccessContacts")) {
			tables = new String[] {"user", "contact_setting"};
		} else {
			tables = new String[0];
		}

		// Cached arguments of original query
		this.args = args;
	}

	/**
	 * Reloads the loader when an update event names one of its tables
	 */
	public void onEventMainThread(StringArrayHolder arrayExtra) {

		// EventBus calls this on the main thread for each posted StringArrayHolder because of the
		// method's name.
		String[] affectedTables = arrayExtra.getValues();

		if (affectedTables != null) {
			boolean refresh = false;
			// Stops at the first match. For example, an event naming "message" reloads the chat
			// list loader once, however many of its tables are named.
			for (String affected : affectedTables) {
				for (String table : tables) {
					if (table.equals(affected)) {
						refresh = true;
						break;
					}
				}
				if (refresh) break;
			}

			if (refresh) {
				Log.d("DatabaseLoader", "This update concerns me - Updating loader (me = " + org.apache.commons.lang3.StringUtils.join(tables, ":") + ", affected tables = " + org.apache.commons.lang3.StringUtils.join(affectedTables, ":") + ")");
				// Forces a new load if the loader is started; otherwise the change is remembered
				// for the next start.
				onContentChanged();
			}

		} else {
			// A null table array is only logged and never causes a reload.
			Log.w("DatabaseLoader", "update intent received but no affected tables extra was set!");
		}
	}



	@Override
	protected void onStartLoading() {
		// Registering again while still registered throws, and the exception is swallowed so that
		// a restart after a stop does not fail. The loader stays registered from its first start
		// until onReset.
		try {
			EventBus.getDefault().register(this);
		} catch (Exception e) {
		}

		super.onStartLoading();
	}

	@Override
	protected void onReset() {
		super.onReset();

        // After a reset the loader no longer receives update events until it is started again.
        EventBus.getDefault().unregister(this);
	}

	public void loadMoreMessages() {
		// For example, after two calls the limit is 26 + 26 + 26 = 78.
		messageLimit += 26;
		onContentChanged();
	}

	public void loadMoreMoments() {

		// The configured count is read at each call, so with a count of 20 the limit goes from
		// 10000 to 10020.
		momentLimit += session.getLong("moments_reload_count").intValue();
		onContentChanged();
	}

	public void loadMoreComments() {
		commentLimit += 5;
		onContentChanged();
	}

	public void setContactsFilter(String searchFilter) {
		// A null or empty search gives "%"; the search "ann" becomes "%ann%".
		if (searchFilter == null || searchFilter.equals("")) {
			contactsFilter = "%";
		} else {
			contactsFilter = "%" + searchFilter + "%";
		}
		onContentChanged();
	}

	@Override
	public Cursor loadInBackground() {
		// A name with no matching branch leaves this null, and the loader then delivers null.
		Cursor result = null;


		if (loaderName.equals("at.g4g.shakeit.db.chatlist")) {
			result = dao.getVisibleChats();
		} else if (this.loaderName.equals("at.g4g.shakeit.db.messages")) {
			// args[0] must be a Long chat ID; the current messageLimit bounds the rows returned.
			Long chatId = (Long) args[0];
			result = dao.getLatestChatMessages(chatId, messageLimit);
		} else if(this.loaderName.equals("at.g4g.shakeit.db.messageswithouthiddenmessages")) {
			Long chatId = (Long) args[0];
			result = dao.getChatMessages(chatId, messageLimit);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.roster")) {
			result = dao.getAllUsers();
		} else if(this.loaderName.equals("at.g4g.shakeit.db.roster.withoutself")) {
			// The login pair is read from the session at each load, so a changed login is picked
			// up by the next reload.
			Pair<Long, Integer> key = session.getLoginPair();
			result = dao.getContactsExcluding(key.first, key.second);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.oldshakes")) {
			result = dao.getOldShakeUsers();
		} else if (this.loaderName.equals("at.g4g.shakeit.db.incomingshakes")) {
			result = dao.getIncomingShakeUsers();
		} else if (this.loaderName.equals("at.g4g.shakeit.db.incomingsexyrequests")) {
			result = dao.getIncomingSexyRequestUsers();
		} else if (this.loaderName.equals("at.g4g.shakeit.db.lookaroundresults")) {
			result = dao.getLookAroundResultUsers();
		} else if (this.loaderName.equals("at.g4g.shakeit.db.profilepictures")) {
			// args[0] must be a User and args[1] an Integer.
			User user = (User) args[0];
			Integer publicAccess = (Integer) args[1];

			result = dao.getProfilePictures(user, publicAccess);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.groupmembers")) {
			Group group = (Group) args[0];

			result = dao.getGroupMembers(group);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.groupmemberchooser")) {
			// Unboxing into a primitive throws a NullPointerException if args[0] is null.
			long groupId = (Long) args[0];

			result = dao.getContactsNotInGroup(groupId);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.moments.public")) {
			result = dao.getMoments(momentLimit);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.moment")) {
			long momentId = (Long) args[0];
			result = dao.getMoment(momentId);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.moments.allfriends")) {
			Pair<Long, Integer> key = session.getLoginPair();
			result = dao.getContactMomentFeed(key.first, key.second, momentLimit);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.moments.friend")) {
			Pair<Long, Integer> key = session.getLoginPair();
			Long userId = (Long) args[0];

			result = dao.getContactMomentFeedByUser(key.first, key.second, userId, momentLimit);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.moments.own")) {
			Pair<Long, Integer> key = session.getLoginPair();
			result = dao.getUserMomentFeed(key.first, key.second, momentLimit);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.moments.newlikeandcomment")) {
			Pair<Long, Integer> key = session.getLoginPair();
			result = dao.getAuthorMomentFeed(key.first, key.second, momentLimit);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.moment.comments")) {
			Long momentId = (Long) args[0];
			result = dao.getMomentComments(momentId, commentLimit);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.exchangedmedia")) {
			// args holds a contact ID, a start and a limit. The paging comes from the caller, not
			// from the loader's own limits, and the load-more methods do not change it.
			long contactId = (Long) args[0];
			Integer start = (Integer) args[1];
			Integer limit = (Integer) args[2];

			result = dao.getExchangedMedia(contactId, start, limit);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.contacts.all")) {
			Pair<Long, Integer> key = session.getLoginPair();
			result = dao.searchAllContacts(key.first, key.second, contactsFilter);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.contacts.phone")) {
			result = dao.searchPhoneContacts(contactsFilter);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.contacts.shakeit")) {
			Pair<Long, Integer> key = session.getLoginPair();
			result = dao.searchUsers(key.first, key.second, contactsFilter);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.visitors")) {
			result = dao.getVisitors();
		} else if (this.loaderName.equals("at.g4g.shakeit.db.requests.friends")) {
			result = dao.getRequestUsers();
		} else if (this.loaderName.equals("at.g4g.shakeit.db.requests.text")) {
			// args[0] is a Long, args[1] an Integer unboxed to int, and args[2] a String.
			Long last = (Long) args[0];
			int limit = (Integer) args[1];
			String userCode = (String) args[2];

			result = dao.getRequestMessages(last, limit, userCode);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.blockedusers")) {
			result = dao.getBlockedUsers();
		} else if (this.loaderName.equals("at.g4g.shakeit.db.usershasreadmessage")) {
			Long contactId = (Long) args[0];
			Long messageId = (Long) args[1];

			result = dao.getMessageReaders(contactId, messageId);
		} else if (this.loaderName.equals("at.g4g.shakeit.db.getallchats")) {
			Pair<Long, Integer> key = session.getLoginPair();
			result = dao.getChatSummaries(key.first, key.second);
		} else if(this.loaderName.equals("at.g4g.shakeit.db.getSexyAccessContacts")) {
			result = dao.getContactsWithSexyRequest();
		}

		if (result != null) {
			// Call getCount to ensure that cursor is actually filled on finish
			result.getCount();
		}

		return result;
	}
}
