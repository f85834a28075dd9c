package at.g4g.shakeit.db;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.User;

import java.util.ArrayList;
import java.util.Date;

/**
 * Methods that return a Cursor leave closing it to the caller. Methods that return an entity close
 * their own cursor and return null when no row matches.
 */
public class ShakeItDatabase extends SQLiteOpenHelper {
	private static ShakeItDatabase instance = null;
	private final Context context;

	/**
	 * Lists only the author's moments that have at least one matching new_like or new_comment row.
	 * The LEFT JOIN keeps moments whose author has no user row, with NULL user columns. A null
	 * userId is bound as the text "null" and matches no author.
	 */
	public Cursor getAuthorMomentFeed(Long userId, int siteId, int limit) {
		// The inner query keeps the newest limit rows by timestamp DESC, _id DESC, and the outer
		// query then orders ties by _id ASC. With limit 2 and rows (_id 5, t 100), (_id 7, t 100),
		// (_id 3, t 90), the inner query picks 7 and 5, and the outer query returns 5 and then 7.
		// The other feed queries follow the same pattern.
		String sql = "SELECT * FROM ( "
				+ "SELECT m._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename, u._id AS user_id, m.momentId, m.momentSiteId, "
				+ "m.content, m.timestamp, m.likes, m.canComment, m.liked, m.public,m.locality, ma.file_store_id," +
                "ma.attachmentFilenames, "
				+ "COALESCE(mc.comment_count, 0) AS comment_count, 0 AS mode "
				+ "FROM moment m " + "LEFT JOIN user u "
				+ "ON m.authorId = u.userId AND m.authorSiteId = u.siteId "
				+ "LEFT JOIN " + "(    SELECT ma.moment_id,ma.file_store_id, "
				+ "GROUP_CONCAT(fs.filename) "
				+ "AS attachmentFilenames"
				+ "    FROM moment_attachment ma"
				+ "    INNER JOIN file_store fs ON ma.file_store_id = fs._id"
				+ "    GROUP BY moment_id ) "
				+ "ma ON m._id = ma.moment_id " + "LEFT JOIN ( "
				+ "\tSELECT moment_id, COUNT(*) AS comment_count "
				+ "\tFROM moment_comment "
				+ "\tGROUP BY moment_id ) "
				+ "mc ON m._id = mc.moment_id "
				+ "WHERE m.authorId = ? AND m.authorSiteId = ? and (exists (SELECT nl.moment_id, nl.site_id from " +
                "new_like nl where m.momentId = nl.moment_id and m.momentSiteId = nl.site_id) or exists " +
                "(SELECT nc.moment_id,nc.site_id from new_comment nc where " +
                "m.momentId = nc.moment_id and m.momentSiteId = nc.site_id)) " +
                "ORDER BY m.timestamp DESC, m._id DESC LIMIT ? ) "
				+ "ORDER BY timestamp DESC, _id ASC ";
		SQLiteDatabase db = getReadableDatabase();
		// limit is bound as text, and SQLite converts it to an integer. A negative limit returns
		// every row.
		Cursor cursor = db.rawQuery(
				sql,
				new String[]{String.valueOf(userId), String.valueOf(siteId),
                        String.valueOf(limit)});
		return cursor;
	}

	public Cursor getUserMomentFeed(long userId, int siteId, int limit) {
		String sql = "SELECT * FROM ( "
				+ "SELECT m._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename, u._id AS user_id, m.momentId, m.momentSiteId, "
				+ "m.content, m.timestamp, m.likes, m.canComment, m.liked, m.public, " +
                "m.locality, ma.file_store_id,ma.attachmentFilenames, "
				+ "COALESCE(mc.comment_count, 0) AS comment_count, 0 AS mode "
				+ "FROM moment m " + "LEFT JOIN user u "
				+ "ON m.authorId = u.userId AND m.authorSiteId = u.siteId "
				+ "LEFT JOIN " + "(    SELECT ma.moment_id,ma.file_store_id, "
				+ "GROUP_CONCAT(fs.filename) "
				+ "AS attachmentFilenames"
				+ "    FROM moment_attachment ma"
				+ "    INNER JOIN file_store fs ON ma.file_store_id = fs._id"
				+ "    GROUP BY moment_id ) "
				+ "ma ON m._id = ma.moment_id " + "LEFT JOIN ( "
				+ "\tSELECT moment_id, COUNT(*) AS comment_count "
				+ "\tFROM moment_comment "
				+ "\tGROUP BY moment_id ) "
				+ "mc ON m._id = mc.moment_id "
				+ "WHERE m.userID = ? AND m.siteId = ? "
				+ "ORDER BY m.timestamp DESC, m._id DESC LIMIT ? ) "
				+ "ORDER BY timestamp DESC, _id ASC ";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(
				sql,
				new String[]{String.valueOf(userId), String.valueOf(siteId),
                        String.valueOf(limit)});
		return cursor;
	}

	public Cursor getContactMomentFeed(long userId, int siteId, int limit) {
		// GROUP_CONCAT joins a moment's attachment filenames with commas, and file_store_id comes
		// from just one row of that group. comment_count is 0 for moments without comments. The
		// INNER JOIN drops moments whose author has no user row.
		String sql = "SELECT * FROM ( "
				+ "SELECT m._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename, u._id AS user_id, m.momentId, m.momentSiteId, "
				+ "m.content, m.timestamp, m.likes, m.canComment, m.liked, m.public, m.locality, ma.file_store_id," +
                "ma.attachmentFilenames, "
				+ "COALESCE(mc.comment_count, 0) AS comment_count, 1 AS mode "
				+ "FROM moment m " + "INNER JOIN user u "
				+ "ON m.authorId = u.userId AND m.authorSiteId = u.siteId "
				+ "LEFT JOIN " + "(    SELECT ma.moment_id, ma.file_store_id," +
                "GROUP_CONCAT(fs.filename) "
				+ "AS attachmentFilenames"
				+ "    FROM moment_attachment ma"
				+ "    INNER JOIN file_store fs ON ma.file_store_id = fs._id"
				+ "    GROUP BY moment_id ) "
				+ "ma ON m._id = ma.moment_id " + "LEFT JOIN ( "
				+ "\tSELECT moment_id, COUNT(*) AS comment_count "
				+ "\tFROM moment_comment "
				+ "\tGROUP BY moment_id ) "
				+ "mc ON m._id = mc.moment_id "
				+ "WHERE NOT ( u.userId = ? AND u.siteId = ? ) "
				+ "AND u.isContact = 1 "
				+ "ORDER BY m.timestamp DESC, m._id DESC LIMIT ? ) "
				+ "ORDER BY timestamp DESC, _id ASC ";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId),
				String.valueOf(siteId), String.valueOf(limit)});
		return cursor;
	}

	/**
	 * userID is the local user-table _id of the contact whose moments are listed. userId and
	 * siteId identify the current user, whose own moments are excluded. Only rows with isContact =
	 * 1 qualify.
	 */
	public Cursor getContactMomentFeedByUser(long userId, int siteId,
			long userID, int limit) {
		String sql = "SELECT * FROM ( "
				+ "SELECT m._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename, u._id AS user_id, m.momentId, m.momentSiteId, "
				+ "m.content, m.timestamp, m.likes, m.canComment, m.liked, m.public, m.locality, " +
                "ma.file_store_id,ma.attachmentFilenames, "
				+ "COALESCE(mc.comment_count, 0) AS comment_count, 1 AS mode "
				+ "FROM moment m " + "INNER JOIN user u "
				+ "ON m.authorId = u.userId AND m.authorSiteId = u.siteId "
				+ "AND u._id = ? " + "LEFT JOIN "
				+ "(    SELECT ma.moment_id,ma.file_store_id, "
				+ "GROUP_CONCAT(fs.filename) "
				+ "AS attachmentFilenames"
				+ "    FROM moment_attachment ma"
				+ "    INNER JOIN file_store fs ON ma.file_store_id = fs._id"
				+ "    GROUP BY moment_id ) "
				+ "ma ON m._id = ma.moment_id " + "LEFT JOIN ( "
				+ "\tSELECT moment_id, COUNT(*) AS comment_count "
				+ "\tFROM moment_comment "
				+ "\tGROUP BY moment_id ) "
				+ "mc ON m._id = mc.moment_id "
				+ "WHERE NOT ( u.userId = ? AND u.siteId = ? ) "
				+ "AND u.isContact = 1 "
				+ "ORDER BY m.timestamp DESC, m._id DESC LIMIT ? ) "
				+ "ORDER BY timestamp DESC, _id ASC ";
		SQLiteDatabase db = getReadableDatabase();
		// The bind order follows the placeholders in the text. userID matches u._id in the JOIN,
		// then userId and siteId exclude the current user, then comes limit.
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userID),
				String.valueOf(userId), String.valueOf(siteId),
				String.valueOf(limit)});
		return cursor;
	}

	/**
	 * Returns the first limit comments, oldest first, plus one edit row. The MAX aggregate makes
	 * the edit row exactly one row, even when moment_comment is empty. Its _id is one above the
	 * highest comment _id across all moments, so it cannot equal a comment's _id. When the table
	 * is empty, that _id is NULL. On every row, comment_count is the moment's full total and is
	 * not capped by limit.
	 */
	public Cursor getMomentComments(long momentId, int limit) {
		// The UNION adds one trailing row flagged isEditField for the comment input.
		String sql = "SELECT * FROM ( "
				+ "SELECT mc._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename, mc.commentId, mc.commentSiteId, "
				+ "mc.content, mc.timestamp, mc.userId AS senderId, mc.siteId AS senderSiteId, mc.moment_id, COALESCE(cc.comment_count, 0) AS comment_count, "
				+ "   0 AS isEditField "
				+ "FROM moment_comment mc " + "LEFT JOIN user u "
				+ "ON mc.userId = u.userId AND mc.siteId = u.siteId "
				+ "LEFT JOIN ( " + "\tSELECT moment_id, COUNT(*) AS comment_count "
				+ "\tFROM moment_comment " + "\tGROUP BY moment_id ) "
				+ "cc ON mc.moment_id = cc.moment_id "
				+ "WHERE mc.moment_id = ? "
				+ "ORDER BY mc.timestamp LIMIT ? ) "
				+ "UNION "
				+ "SELECT MAX(_id) + 1 AS _id, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, ? AS moment_id, COALESCE(cc.comment_count, 0) AS comment_count , 1 AS isEditField FROM moment_comment "
				+ "LEFT JOIN ( " + "\tSELECT moment_id, COUNT(*) AS comment_count "
				+ "\tFROM moment_comment " + "\tGROUP BY moment_id ) "
				+ "cc ON cc.moment_id = ?";
		SQLiteDatabase db = getReadableDatabase();
		// The four values follow the placeholders in order: the moment for the comments, the
		// limit, the moment for the edit row, and the moment for its count.
		Cursor cursor = db.rawQuery(
				sql,
				new String[]{String.valueOf(momentId), String.valueOf(limit),
						String.valueOf(momentId), String.valueOf(momentId)});
		return cursor;
	}

	/**
	 * groupId is the local groups._id and is bound twice. The anti-join keeps contacts that have
	 * no group_member row for that group. If no group has that _id, the INNER JOIN returns
	 * nothing; otherwise every row repeats that group's groupId and groupSiteId.
	 */
	public Cursor getContactsNotInGroup(long groupId) {
		String sql = "SELECT u._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename, g.groupId, g.groupSiteId "
				+ "FROM user u "
				+ "LEFT JOIN group_member gm ON gm.memberId = u.userId AND gm.memberSiteId = u.siteId AND gm.group_id = ? "
				+ "INNER JOIN groups g ON g._id = ? "
				+ "WHERE gm._id IS NULL AND u.isContact = 1 "
				+ "ORDER BY username";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(groupId),
				String.valueOf(groupId)});
		return cursor;
	}

	public Cursor getExchangedMedia(long userId, int siteId, Integer type) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		// A null type returns media of every content type.
		if (type == null) {
			String sql = "SELECT e._id, e.userId, e.siteId, e.contentType, e.fileId, e.fileSiteId, "
					+ "   f.transfer_progress, f.filename, f.storageType "
					+ "FROM exchanged_media e "
					+ "LEFT JOIN file_store f ON e.fileId = f.fileId AND e.fileSiteId = f.fileSiteId "
					+ "WHERE e.userId = ? AND e.siteId = ?";
			cursor = db.rawQuery(
					sql,
					new String[]{String.valueOf(userId),
							String.valueOf(siteId)});
		} else {
			String sql = "SELECT e._id, e.userId, e.siteId, e.contentType, e.fileId, e.fileSiteId, "
					+ "   f.transfer_progress, f.filename, f.storageType "
					+ "FROM exchanged_media e "
					+ "LEFT JOIN file_store f ON e.fileId = f.fileId AND e.fileSiteId = f.fileSiteId "
					+ "WHERE e.userId = ? AND e.siteId = ? AND e.contentType = ?";
			cursor = db
					.rawQuery(
							sql,
							new String[]{String.valueOf(userId),
									String.valueOf(siteId),
									String.valueOf(type)});
		}
		return cursor;
	}

    /**
     * query goes straight into LIKE and is bound twice, so callers add their own % wildcards.
     * Without them, only whole-value matches are found.
     */
    public Cursor searchAllContacts(long userId,int siteId,String query){
        // The outer WHERE uses the column names of the first UNION branch, so the second branch's
        // CASE results are filtered as username. The first branch lists registered contacts, with
        // -1 as the phone-contact id when no phone-book number matches. The second branch lists
        // phone-book entries, one per lookup_key, and falls back to the phone-book name, avatar
        // and number where the user field is NULL or empty. UTF8_GENERAL_CI is not built into
        // SQLite, so it has to be registered on the connection.
        String sql = " SELECT * FROM ( " +
                " SELECT u._id, u.userId, u.siteId, u.username, u.status, u.statusMessage, u.avatarId, " +
                " u.avatarSiteId, u.avatarFilename, u.phoneNumber, u.facebookId, u.latitude, u.longitude, " +
                " pc.display_name, " +
                " CASE WHEN pcn.phone_contact_id IS NULL THEN -1 ELSE pcn.phone_contact_id END, lookup_key, " +
                " pc._id as phone_contact_id " +
                " FROM user u " +
                " LEFT JOIN phone_contact_number pcn " +
                " ON u.phoneNumber = pcn.phoneNumber " +
                " LEFT JOIN phone_contact pc " +
                " ON pcn.phone_contact_id = pc._id " +
                " WHERE u.isContact = 1 " +
                " UNION " +
                " SELECT u._id, u.userId, u.siteId, " +
                " CASE WHEN u.username IS NULL " +
                " OR u.username = '' THEN pc.display_name ELSE u.username END " +
                " , u.status, u.statusMessage, u.avatarId, u.avatarSiteId, " +
                " CASE WHEN u.avatarFilename IS NULL " +
                " OR u.avatarFilename = '' THEN pc.avatarFilename ELSE u.avatarFilename END " +
                " , " +
                " CASE WHEN u.phoneNumber IS NULL " +
                " OR u.phoneNumber = '' THEN pcn.phoneNumber ELSE u.phoneNumber END " +
                " , u.facebookId, u.latitude, u.longitude, pc.display_name, " +
                " phone_contact_id, lookup_key, " +
                " pc._id as phone_contact_id " +
                " FROM phone_contact pc " +
                " JOIN phone_contact_number pcn " +
                " ON pc._id = pcn.phone_contact_id " +
                " LEFT JOIN user u " +
                " ON pcn.phoneNumber = u.phoneNumber " +
                "  GROUP BY lookup_key " +
                " ) contacts " +
                " WHERE " +
                                       " username COLLATE UTF8_GENERAL_CI LIKE ? COLLATE UTF8_GENERAL_CI OR " +
                                       " display_name COLLATE UTF8_GENERAL_CI LIKE ? COLLATE UTF8_GENERAL_CI " +
                " ORDER BY username COLLATE LOCALIZED ASC ";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[] {  query, query});
        return cursor;
    }

    /**
     * Returns one row per lookup_key. display_name is aliased as username, so ORDER BY sorts by
     * the phone-book name. String.valueOf turns a null query into the text "null".
     */
    public Cursor searchPhoneContacts(String query){
        String sql = " SELECT pc._id, pc.display_name AS username, u.avatarFilename, pc._id AS phone_contact_id, " +
                " u.userId, u.siteId, u.username as shakeme_username, u.status, u.avatarId, u.avatarSiteId, u.latitude, u.longitude, u.statusMessage " +
                " FROM phone_contact pc JOIN phone_contact_number pcn ON pc._id = pcn.phone_contact_id " +
                " LEFT JOIN user u ON u.phoneNumber = pcn.phoneNumber " +
                " WHERE pc.display_name COLLATE UTF8_GENERAL_CI LIKE ? COLLATE UTF8_GENERAL_CI " +
                " OR u.username COLLATE UTF8_GENERAL_CI LIKE ? COLLATE UTF8_GENERAL_CI " +
                "GROUP BY lookup_key HAVING MIN(pc._id) " +
                " ORDER BY username COLLATE LOCALIZED ASC ";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[] {  String.valueOf(query),
                String.valueOf(query) });
        return cursor;
    }

    /**
     * Excludes the current user and non-contacts. There is no GROUP BY, so a user whose number
     * appears in several phone-book entries comes back once per entry.
     */
    public Cursor searchUsers(long userId, int siteId, String query) {
		String sql = "SELECT u._id, u.username, u.status, u.userId, u.siteId, "
                + "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
                + "u.longitude, u.avatarFilename "
                + "FROM user u " +
                "LEFT JOIN phone_contact_number pcn ON pcn.phoneNumber = u.phoneNumber " +
                "LEFT JOIN phone_contact pc ON pcn.phone_contact_id = pc._id "
                + "WHERE NOT ( u.userId = ? AND u.siteId = ? ) "
                + "AND (u.username COLLATE UTF8_GENERAL_CI LIKE ? COLLATE UTF8_GENERAL_CI OR " +
                "pc.display_name COLLATE UTF8_GENERAL_CI LIKE ? COLLATE UTF8_GENERAL_CI) " +
                "AND isContact = 1 " + "ORDER BY username COLLATE LOCALIZED ASC ";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId),
				String.valueOf(siteId), query, query});
		return cursor;
	}

	/**
	 * The LEFT JOIN keeps blocked entries that have no user row; their user columns are NULL.
	 */
	public Cursor getBlockedUsers() {
		String sql = "SELECT u._id, u.username, u.status, u.userId, u.siteId, "
				+ "u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, u.latitude, "
				+ "u.longitude, u.avatarFilename "
				+ "FROM blocked_user b "
				+ "LEFT JOIN user u ON b.userId = u.userId AND b.siteId = u.siteId "
				+ "ORDER BY username COLLATE LOCALIZED ASC ";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	public Chat getChatById(long id) throws ModelException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("chat", new String[]{"type", "userId",
				"siteId"}, "_id = ?", new String[]{String.valueOf(id)}, null,
				null, null);
		Chat entity = null;
		if (cursor.moveToNext()) {
			entity = new Chat(cursor.getInt(0), cursor.getLong(1),
					cursor.getInt(2));
			entity.setId(id);
		}
		cursor.close();
		return entity;
	}

	/**
	 * Same as getChatById(long), but it runs on the given handle instead of opening one from this
	 * helper.
	 */
	public Chat getChatById(long id, SQLiteDatabase db) throws ModelException {
		Cursor cursor = db.query("chat", new String[]{"type", "userId",
				"siteId"}, "_id = ?", new String[]{String.valueOf(id)}, null,
				null, null);
		Chat entity = null;
		if (cursor.moveToNext()) {
			entity = new Chat(cursor.getInt(0), cursor.getLong(1),
					cursor.getInt(2));
			entity.setId(id);
		}
		cursor.close();
		return entity;
	}

	public ArrayList<Chat> getAllChats() {
		ArrayList<Chat> entities = new ArrayList<Chat>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("chat",
				new String[]{"type", "userId", "siteId", "_id"}, "", null,
				null, null, null);
		while (cursor.moveToNext()) {
			Chat entity = null;
			try {
				entity = new Chat(cursor.getInt(0), cursor.getLong(1),
						cursor.getInt(2));
			} catch (ModelException ex) {
				ex.printStackTrace();
			}
			entity.setId(cursor.getLong(3));
			entities.add(entity);
		}
		cursor.close();
		return entities;
	}

	public Chat findChatByTypeAndUser(long userId, int siteId, int type) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("chat", new String[]{"type", "userId",
						"siteId", "_id"}, "type = ? AND userId = ? AND siteId = ?",
				new String[]{
                        String.valueOf(type),
                        String.valueOf(userId), String.valueOf(siteId)}, null,
				null, null);
		Chat entity = null;
		if (cursor.moveToNext()) {
			// A ModelException from the constructor is dropped, so the caller gets null, just as
			// when no row matches.
			try {
				entity = new Chat(cursor.getInt(0), cursor.getLong(1),
						cursor.getInt(2));
				entity.setId(cursor.getLong(3));
			} catch (ModelException ex) {

			}
		}
		cursor.close();
		return entity;
	}

	public Chat getChatByMessageId(long messageId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("message", new String[]{"chat_id"}, "_id = ?",
				new String[]{String.valueOf(messageId)}, null, null, null);
		Chat chat = null;
		// The cursor is closed before the nested lookup in both branches. The result is null when
		// the message is missing, its chat is missing, or building the Chat throws.
		if (cursor.moveToNext()) {
			long chatId = cursor.getLong(0);
			cursor.close();
			try {
				chat = getChatById(chatId);
			} catch (ModelException exception) {
				exception.printStackTrace();
			}
		} else {
			cursor.close();
		}
		return chat;
	}

	public User getUserById(long _id) throws ModelException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("user",
				new String[]{"username", "status", "userId", "siteId",
						"statusMessage", "avatarId", "avatarSiteId",
						"phoneNumber", "facebookid", "latitude", "longitude",
						"avatarFilename", "isOnline", "lastOnline",
						"isContact", "friends_since_date"}, "_id = ?",
				new String[]{String.valueOf(_id)}, null, null, null);
		User entity = null;
		if (cursor.moveToNext()) {
			// lastOnline and friends_since_date are stored in seconds and scaled to milliseconds:
			// 1,700 s becomes 1,700,000 ms. A NULL lastOnline becomes null.
			entity = new User(cursor.getString(0), cursor.getInt(1),
					cursor.getLong(2), cursor.getInt(3), cursor.getString(4),
					cursor.getLong(5), cursor.getInt(6), cursor.getString(7),
					cursor.getString(8), cursor.getDouble(9),
					cursor.getDouble(10), cursor.getString(11),
					cursor.getInt(12) != 0,
					cursor.isNull(13) ? null : new Date(cursor.getLong(13)
							* 1000L), cursor.getInt(14) != 0,
					new Date(cursor.getLong(15) * 1000L));
			// setUserId receives the local _id row key; the userId column is passed to the
			// constructor.
			entity.setUserId(_id);
		}
		cursor.close();
		return entity;
	}

	public User getUserByUserId(long userId, int siteId) throws ModelException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db
				.query("user",
						new String[]{"username", "status", "userId", "siteId",
								"statusMessage", "avatarId", "avatarSiteId",
								"phoneNumber", "facebookid", "latitude",
								"longitude", "avatarFilename", "_id",
								"isOnline", "lastOnline", "isContact",
								"friends_since_date"},
						"userId = ? AND siteId = ?", new String[]{
								String.valueOf(userId), String.valueOf(siteId)},
						null, null, null);
		User entity = null;
		if (cursor.moveToNext()) {
			// _id sits at index 12 in this column list, so isOnline through friends_since_date are
			// read from indexes 13 to 16. Unlike getUserById, this method turns NULL latitude and
			// longitude into null.
			entity = new User(cursor.getString(0), cursor.getInt(1),
					cursor.getLong(2), cursor.getInt(3), cursor.getString(4),
					cursor.getLong(5), cursor.getInt(6), cursor.getString(7),
					cursor.getString(8),
					cursor.isNull(9) ? null : cursor.getDouble(9), cursor
					.isNull(10) ? null : cursor.getDouble(10), cursor
					.getString(11), cursor.getInt(13) != 0, cursor
					.isNull(14) ? null : new Date(cursor.getLong(14) * 1000L),
					cursor.getInt(15) != 0,
					new Date(cursor.getLong(16) * 1000L));
			// Sets the local _id row key, not the userId column.
			entity.setUserId(cursor.getLong(12));
		}
		cursor.close();
		return entity;
	}

	public Group getGroup(long groupId, int groupSiteId) throws ModelException {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db
				.query("groups",
						new String[]{"name", "description", "ownerId",
								"ownerSiteId", "avatarId", "avatarSiteId",
								"avatarFilename", "_id"},
						"groupId = ? AND groupSiteId = ?", new String[]{
								String.valueOf(groupId),
								String.valueOf(groupSiteId)}, null, null, null);
		Group entity = null;
		if (cursor.moveToNext()) {
			// groupId and groupSiteId come from the arguments; only the other fields and _id are
			// read from the row.
			entity = new Group(groupId, groupSiteId, cursor.getString(0),
					cursor.getString(1), cursor.getLong(2), cursor.getInt(3),
					cursor.getLong(4), cursor.getInt(5), cursor.getString(6));
			entity.setId(cursor.getLong(7));
		}
		cursor.close();
		return entity;
	}
}
