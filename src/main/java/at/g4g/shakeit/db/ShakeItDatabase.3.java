package at.g4g.shakeit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.interfaces.classes.ChatRecord;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.User;

import de.greenrobot.event.EventBus;

/**
 * Query methods that return a Cursor leave it open, so the caller must close it.
 */
public class ShakeItDatabase extends SQLiteOpenHelper {
    private static ShakeItDatabase instance = null;
    private final Context context;
    private BaseConfiguration preferences;

    /**
     * @return Chats that are not hidden (all chats if hidden chats are shown). The result set
     * contains the following columns:
     * - _id: primary key for chat table
     * - chatType: 0=one-to-one chat, 1=group
     * - userId: userId of reference user
     * - siteId: siteId of reference user/group
     * - label: either username of reference user or group name depending on chat type
     * - hidden: hidden flag
     * - last_message_id: id of last message of the chat in the database
     * - contentType: type of last message
     * - content: message text of last message of the chat in the database
     * - senderId: sender of last message
     * - timestamp: timestamp of last message of this chat in the model
     * - unread_count: Number of unread messages in the chat
     * - author: username of the sender of the last message
     * - avatarFilename: avatar of reference user or group
     * - unread_flag, sendStatus: flags of last message of the chat in the database
     */
    public Cursor getVisibleChats() {
        SQLiteDatabase db = getReadableDatabase();
        // Hidden chats are left out unless this preference is set. It defaults to false.
        boolean hiddenChatsShown = preferences.getBoolean("show_hidden_chats", false);
        // The unread count comes from a subquery over flagged messages. Chats with no unread
        // message get no subquery row, so COALESCE turns the missing value into 0.
        String query =  "SELECT c._id, " +
                "c.type AS chatType, " +
                "c.userId, " +
                "c.siteId, " +
                "COALESCE(u.username, g.name, '(unknown chat ' || c.userId || ')') AS label, " +
                "c.hidden, " +
                "    c.last_message_id, " +
                "m.contentType, " +
                "m.content, " +
                "m.senderId, " +
                "m.timestamp, " +
                "COALESCE(count_m.unread_count, 0) AS unread_count, " +
                "    au.username AS author, " +
                "    COALESCE(u.avatarFilename, g.avatarFilename, NULL) AS avatarFilename, " +
                "    mf.unread_flag, mf.sendStatus " +
                "FROM chat c " +
                "LEFT JOIN user u ON c.type = 0 AND c.userId = u.userId AND c.siteId = u.siteId " +
                "LEFT JOIN groups g ON c.type = 1 AND c.userId = g.groupId AND c.siteId = g.groupSiteId " +
                "LEFT JOIN message m ON m._id = c.last_message_id " +
                "LEFT JOIN message_flags mf ON mf.message_id = m._id " +
                "LEFT JOIN user au ON m.senderId = au.userId AND m.senderSiteId = au.siteId " +
                "LEFT JOIN ( " +
                "SELECT c._id, COUNT(*) AS unread_count " +
                "FROM chat c " +
                "INNER JOIN message m ON c._id = m.chat_id " +
                "INNER JOIN message_flags mf ON mf.message_id = m._id " +
                "WHERE mf.unread_flag = " + String.valueOf(1) +
                " GROUP BY c._id " +
                ") count_m ON count_m._id = c._id " +
                "WHERE (c.hidden = 0 OR c.hidden = ?) and (u.username is not null or g.name is not null) " +
                "ORDER BY m.timestamp DESC, label";

        // With the preference off, this binds 0 and the filter keeps only hidden = 0. With it on,
        // rows with hidden = 1 pass as well.
        return db.rawQuery(query, new String[]{String.valueOf(hiddenChatsShown ? 1 : 0)});
    }

    /**
     * update last message id for all chats
     * @param db The database to update
     */
    public void updateLastMessageIds(SQLiteDatabase db) {
        // The database is passed in rather than opened here, so this can run on a handle the
        // caller already holds. Chats without any message keep their current last_message_id.
        Cursor query = db.rawQuery("select _id from chat",null);
        while(query.moveToNext()){
            long chatId = query.getLong(0);
            Chat chatRecord = null;
            try {
                chatRecord = getChatById(chatId, db);
            } catch (ModelException e) {
                e.printStackTrace();
            }
            // Among messages with equal timestamps, the higher _id counts as the latest.
            String messageQuery = "select m._id from message m join chat c on m.chat_id = c._id where c._id = ? order by m.timestamp desc,m._id desc LIMIT 1";
            String[] args = new String[]{String.valueOf(chatRecord.getId())};

            Cursor messageCursor = db.rawQuery(messageQuery, args);
            if (messageCursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("last_message_id", messageCursor.getLong(0));
                db.update("chat", cv, "_id = ?", new String[]{String.valueOf(chatRecord.getId())});
            }
            messageCursor.close();
        }
        query.close();
    }
    /**
     *  update last message id by latest message timestamp
     * @param record chatRecord
     */
    public void updateLastMessageId(ChatRecord record){
        // Same rule as updateLastMessageIds, for one chat. A chat with no messages is left
        // unchanged.
        final SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT m._id FROM message m JOIN chat c ON m.chat_id = c._id WHERE c._id = ? ORDER BY m.timestamp desc,m._id DESC LIMIT 1";
        String[] args = new String[]{String.valueOf(record.getId())};

        Cursor messageCursor = db.rawQuery(query, args);
        if (messageCursor.moveToNext()) {
            ContentValues cv = new ContentValues();
            cv.put("last_message_id", messageCursor.getLong(0));
            db.update("chat", cv, "_id = ?", new String[]{String.valueOf(record.getId())});
        }

        messageCursor.close();
    }

    /**
     * For all hidden chats, count the number of messages in the model and store it in
     * the hide_chat_message_up_to table.
     */

    public boolean saveHiddenChatMessageCounts() {
        // The counts are keyed by the chat's userId and siteId, not by the chat _id, so
        // getChatMessages can find them through the message senders. Each pass overwrites the
        // stored count with the current total.
        final SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id,userId,siteId from chat where hidden != 0",null);
        while (cursor.moveToNext()) {
            Long messageCount = countMessages(cursor.getLong(0));
            if (messageCount == null) {
                continue;
            }

            final long userId = cursor.getLong(1);
            final int siteId = cursor.getInt(2);
            ContentValues cv = new ContentValues();
            cv.put("userId", userId);
            cv.put("siteId", siteId);
            cv.put("messageCount", messageCount);
            // Insert or update by hand, so each userId and siteId pair keeps at most one row.
            if (!hasHiddenChatMessageEntry(userId, siteId)) {
                db.insert("hide_chat_message_up_to", null, cv);
            } else {
                db.update("hide_chat_message_up_to", cv, "userId = ? and siteId = ?",
                        new String[] {String.valueOf(userId), String.valueOf(siteId)});
            }

        }
        cursor.close();
        // Always returns true, whatever was stored.
        return true;
    }


    /**
     * Skips the oldest messages of a chat by the count stored in hide_chat_message_up_to for the
     * chat's senders, and returns the rest oldest first. With a stored count of 5 and limit 20,
     * rows 6 to 25 in timestamp order are returned.
     */
    public Cursor getChatMessages(long chatId, Integer limit) {
        final SQLiteDatabase db = getReadableDatabase();

        Cursor hiddenCountCursor = db.rawQuery("select distinct(hcm.messageCount) from hide_chat_message_up_to hcm join message m on m.senderId=userId and m.senderSiteId = siteId where chat_id = ?",new String[]{String.valueOf(chatId)});
        String offset = "";
        // If several distinct counts match, only the last row read sets the offset.
        while (hiddenCountCursor.moveToNext()) {
            if(!String.valueOf(hiddenCountCursor.getLong(0)).isEmpty())
                offset = "OFFSET " + String.valueOf(hiddenCountCursor.getLong(0));
        }
        hiddenCountCursor.close();

        // SQLite needs a LIMIT before an OFFSET, and LIMIT -1 means no upper bound, so the offset
        // still applies when no limit is given.
        String limitStatement = "LIMIT -1 " + offset;
        String[] args = new String[]{String.valueOf(chatId)};


        if (limit != null) {
            limitStatement = "LIMIT ? "+ offset;
            // The chat id placeholder comes before the LIMIT placeholder in the SQL text, so the
            // arguments must stay in this order.
            args = new String[]{String.valueOf(chatId), String.valueOf(limit)};
        }


        // The inner query applies LIMIT and OFFSET on ascending timestamps. The outer query sorts
        // the kept rows again so that equal timestamps come out by ascending _id.
        return db.rawQuery("SELECT * FROM ( " +
                "SELECT m._id, m.senderId, m.senderSiteId, m.contentType, m.timestamp, m.content, " +
                  "mf.sendStatus, m.chat_id, " +
                  "fs.transfer_progress AS upload_progress, " +
                  "fs.filename, fs.storageType, fs.localComplete, fs._id as fileId, " +
                  "u.username, mf.unread_flag, m.messageId, m.messageSiteId, mf.readConfirmationStatus " +
                "FROM message m " +
                "LEFT JOIN message_attachment ma ON m._id = ma.message_id " +
                    "LEFT JOIN message_flags mf ON m._id = mf.message_id " +
                    "LEFT JOIN file_store fs ON fs._id = ma.file_store_id " +
                    "LEFT JOIN user u ON u.userId = m.senderId AND u.siteId = m.senderSiteId " +
                "WHERE m.chat_id = ? " +
                "ORDER BY m.timestamp asc, m._id desc " +
                limitStatement +
                ") ORDER BY timestamp ASC, _id ASC " ,args);

    }

    public Long countMessages(long chatId) {
        final String query = "select count(_id) from message where chat_id = ?";
        final String[] args = new String[] { String.valueOf(chatId)};
        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(query, args);
        Long result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }

        cursor.close();
        return result;
    }

    /**
     * @param userId     ID of the user
     * @param siteId     site ID of the user
     * @return True if there is an entry for user ID and site ID in the hide_chat_message_up_to
     *         table, false otherwise.
     */
    public boolean hasHiddenChatMessageEntry(long userId, int siteId) {
        final String query = "select _id from hide_chat_message_up_to where userId = ? and siteId = ?";
        final String[] args = new String[] {
                String.valueOf(userId),
                String.valueOf(siteId)
        };
        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(query, args);

        final boolean result = cursor.moveToNext();

        cursor.close();

        return result;
    }

    /**
     * @param chat       Chat that should be hidden
     * @param hidden     Flag indicating if chat should be hidden - e.g. true or false
     * @return True if the chat has an ID, false otherwise.
     */
    public boolean setChatHidden(Chat chat, boolean hidden) {
        // Returns true for any chat with an id, even if no row was updated.
        final SQLiteDatabase db = getWritableDatabase();

        if ((chat == null) || (chat.getId() == null)) {
            return false;
        }

        final ContentValues cv = new ContentValues();
        // Only 0 and 1 are written. isChatHidden treats exactly 1 as hidden, and
        // saveHiddenChatMessageCounts treats any non-zero value as hidden.
        cv.put("hidden", hidden ? 1 : 0);

        final int result = db.update("chat",
                cv,
                "_id = ?",
                new String[] { String.valueOf(chat.getId()) });

        // Listeners are told about the chat table only when a row actually changed.
        if (result > 0) {
            EventBus.getDefault().e(createTableChangeEvent(new String[] { "chat" }));
        }

        return true;
    }

    public boolean isChatHidden(long chatId) {
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.rawQuery("select hidden from chat where _id = ?",
                new String[] { String.valueOf(chatId) });

        // An unknown chat id reads as not hidden.
        int result = 0;

        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }

        cursor.close();

        return result == 1;
    }

    public Cursor getAllUsers() {
        // LOCALIZED is Android's collation for the current locale.
        final String query =
                "SELECT " +
                        "u._id, " +
                        "u.username, " +
                        "u.status, " +
                        "u.userId, " +
                        "u.siteId, " +
                        "u.statusMessage, " +
                        "u.avatarId, " +
                        "u.avatarSiteId, " +
                        "u.phoneNumber, " +
                        "u.facebookId, " +
                        "u.latitude, " +
                        "u.longitude, " +
                        "u.avatarFilename " +
                    "FROM user u " +
                    "ORDER BY username COLLATE LOCALIZED ASC";
        final String[] args = null;
        final SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    /**
     * @param exceptUserId user ID to leave out
     * @param exceptSiteId site ID to leave out
     * @return All known contacts except for the given user ID and site ID
     */
    public Cursor getContactsExcluding(long exceptUserId, int exceptSiteId) {
        final String query =
                "SELECT " +
                    "u._id, " +
                    "u.username, " +
                    "u.status, " +
                    "u.userId, " +
                    "u.siteId, " +
                    "u.statusMessage, " +
                    "u.avatarId, " +
                    "u.avatarSiteId, " +
                    "u.phoneNumber, " +
                    "u.facebookId, " +
                    "u.latitude, " +
                    "u.longitude, " +
                    "u.avatarFilename " +
                "FROM user u " +
                "WHERE NOT ( " +
                    "u.userId = ? " +
                    "AND u.siteId = ? " +
                ") AND isContact = 1 " +
                "ORDER BY username COLLATE LOCALIZED ASC";
        final String[] args = new String[] {
                String.valueOf(exceptUserId),
                String.valueOf(exceptSiteId)
        };
        final SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    /**
     * @return A cursor for all chats with a known user or group, ordered alphabetically by name.
     */
    public Cursor getChatSummaries(long exceptUserId, int exceptSiteId) {
        // The chat type values 0 for user and 1 for group are bound as arguments. NOCASE in SQLite
        // folds ASCII letters only.
        final String query = "SELECT " +
                "c._id, " +
                "COALESCE(u.username,g.name,'deleted') AS username, " +
                "COALESCE(u.avatarFilename,g.avatarFilename) AS avatarFilename " +
                "FROM chat c " +
                "LEFT JOIN user u " +
                "\tON c.userId = u.userId " +
                "\tAND c.siteId = u.siteId " +
                "\tAND c.type = ? " +
                "LEFT JOIN groups g " +
                "\tON c.userId = g.groupId " +
                "\tAND c.siteId = g.groupSiteId " +
                "\tAND c.type = ? " +
                "WHERE g.name is not null OR u.username is not null " +
                "ORDER BY username COLLATE NOCASE ASC";

        final String[] args = new String[] {
                String.valueOf(0),
                String.valueOf(1)
        };

        return getReadableDatabase().rawQuery(query, args);
    }

    public Cursor getOldShakeUsers() {
        // Latitude and longitude come from the shake row, not from the user profile. Shakes whose
        // user is not stored are dropped by the inner join.
        String query = "SELECT u._id, u.username, u.status, u.userId, u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u.facebookId, s" +
                ".latitude, s.longitude, u.avatarFilename, s.timestamp, s.distance FROM old_shakes s INNER JOIN " +
                "user u ON s.userId = u.userId AND s.siteId = u.siteId ORDER BY s.timestamp DESC";
        String[] args = null;
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    public Cursor getIncomingShakeUsers() {
        // DISTINCT includes the message, so a user with different shake messages appears once per
        // message.
        String query = "SELECT DISTINCT u._id, u.username, u.status, u.userId, u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u" +
                ".facebookId, u.latitude, u.longitude, u.avatarFilename, s.message FROM " +
                "incoming_shakes s INNER JOIN " +
                "user u ON s.userId = u.userId AND s.siteId = u.siteId " +
                "ORDER BY u.username ";
        String[] args = null;
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    public Cursor getIncomingSexyRequestUsers() {
        String query = "SELECT DISTINCT u._id, u.username, u.status, u.userId, u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u" +
                ".facebookId, u.latitude, u.longitude, u.avatarFilename FROM " +
                "incoming_sexy_requests s INNER JOIN " +
                "user u ON s.userId = u.userId AND s.siteId = u.siteId " +
                "ORDER BY u.username ";
        String[] args = null;
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    public Cursor getLookAroundResultUsers() {
        // The position comes from the look-around result, not from the stored user row.
        String query = "SELECT DISTINCT u._id, u.username, u.status, u.userId, u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u" +
                ".facebookId, l.latitude, l.longitude, u.avatarFilename, l.gender, u.isContact FROM " +
                "look_around_results l INNER JOIN " +
                "user u ON l.userId = u.userId AND l.siteId = u.siteId " +
                "ORDER BY u.username ";
        String[] args = null;
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    public Cursor getVisitors() {
        // Most recent visitors come first, and equal visit times fall back to username.
        String query = "SELECT DISTINCT u._id, u.username, u.status, u.userId, u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u" +
                ".facebookId, u.latitude, u.longitude, u.avatarFilename, v.last_visited FROM " +
                "visitor v INNER JOIN " +
                "user u ON v.userId = u.userId AND v.siteId = u.siteId " +
                "ORDER BY v.last_visited DESC, u.username ";
        String[] args = null;
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    public int countVisitorsSince(long timestampThreshold) {
        // Only visits strictly after the threshold count.
        String query = "SELECT COUNT(*) FROM visitor WHERE last_visited > ?";
        String[] args = new String[] { String.valueOf(timestampThreshold)};
        SQLiteDatabase db = getReadableDatabase();

        int numVisitors = 0;
        Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            numVisitors = cursor.getInt(0);
        }
        cursor.close();

        return numVisitors;
    }

    public Cursor getRequestUsers() {
        // Users with an incoming shake are listed as type 'shake'. Look-around requests count only
        // for users with no shake, so each user shows up under one type. GROUP BY userId lets
        // SQLite take the message from any one of that user's rows.
        String query = "SELECT DISTINCT u._id, u.username, u.status, u.userId, u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, u.phoneNumber, u" +
                ".facebookId, u.latitude, u.longitude, u.avatarFilename, r.type, r.message FROM (" +
                "( SELECT userId, siteId, 'shake'AS type,message FROM incoming_shakes group by userId" +
                "\t\tUNION " +
                "\t\tSELECT userId, siteId, 'look' AS type,message FROM look_around_requests lar1 WHERE NOT EXISTS (SELECT * from incoming_shakes i WHERE i.userId = lar1.userId and i.siteId = lar1.siteId) group by lar1.userId" +
                "\t\t)r " +
                "\t\tINNER JOIN user u ON r.userId = u.userId AND r.siteId = u.siteId " +
                ") ORDER BY u.username ";
        String[] args = null;
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }
    //Fetch messages of a shake or look-around request
    public Cursor getRequestMessages(Long userId, int siteId, String type) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        // Any type other than "shake" reads look_around_requests. A null type throws.
        if(type.equals("shake")){
            String queryShake = "Select _id,message from incoming_shakes where userId = ? and siteId = ?";
            String[] args = new String[] { String.valueOf(userId),String.valueOf(siteId)};
            cursor = db.rawQuery(queryShake, args);
        }else {
            String queryLook = "Select _id,message from look_around_requests where userId = ? and siteId = ?";
            String[] args = new String[]{String.valueOf(userId),String.valueOf(siteId)};
            cursor = db.rawQuery(queryLook, args);
        }
        return cursor;

    }

    public int countNewRequests(long seenUntil) {
        SQLiteDatabase db = getReadableDatabase();

        // UNION merges shake and look-around senders, so a user with both counts once. Sexy
        // requests are counted apart and added on top: user A with a shake and a look-around
        // request plus user B with a sexy request gives 1 + 1 = 2. Only timestamps strictly after
        // seenUntil count.
        String query = "SELECT COUNT(*) FROM (SELECT DISTINCT userId, siteId FROM look_around_requests WHERE timestamp > ? UNION SELECT DISTINCT userId, siteId " +
                "FROM incoming_shakes WHERE timestamp > ?) AS u_requests";
        String[] args = new String[] { String.valueOf(seenUntil), String.valueOf(seenUntil)};
        int numNewRequests = 0;

        Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            numNewRequests += cursor.getInt(0);
        }
        cursor.close();

        query = "SELECT COUNT(*) FROM (SELECT DISTINCT userId, siteId FROM incoming_sexy_requests WHERE timestamp > ?) AS u_incoming_sexy_requests";
        args = new String[] { String.valueOf(seenUntil)};
        cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            numNewRequests += cursor.getInt(0);
        }
        cursor.close();

        return numNewRequests;

    }

    //Get count request users
    public int countRequestUsers() {
        SQLiteDatabase db = getReadableDatabase();

        // UNION de-duplicates pairs across both tables.
        String query = "SELECT COUNT(*) FROM (SELECT DISTINCT userId,siteId FROM incoming_shakes UNION SELECT DISTINCT userId,siteId FROM look_around_requests) t";
        int countRequests = 0;

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            countRequests += cursor.getInt(0);
        }
        cursor.close();
        return countRequests;
    }

    public int countIncomingSexyRequestUsers() {
        SQLiteDatabase db = getReadableDatabase();

        // Distinct by userId alone, so the same userId on two sites counts once.
        String query = "SELECT COUNT(Distinct userId) FROM incoming_sexy_requests ";
        int countRequests = 0;

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            countRequests += cursor.getInt(0);
        }
        cursor.close();
        return countRequests;
    }

    public int countLookAroundRequestUsers() {
        SQLiteDatabase db = getReadableDatabase();

        // Distinct by the userId and siteId pair.
        String query = "SELECT COUNT(userId) FROM (select distinct userId,siteId from look_around_requests)";
        int countResults = 0;

        Cursor cursor = db.rawQuery(query, new String[0]);
        if (cursor.moveToFirst()) {
            countResults += cursor.getInt(0);
        }
        cursor.close();
        return countResults;
    }

    public Cursor getProfilePictures(User contactUser, Integer type) {
        // Only pictures with a thumbnail and a matching file_store row are returned. A null type
        // binds the text "null" and matches nothing.
        String query =
                "SELECT " +
                        "p._id, " +
                        "p.title, " +
                        "p.description, " +
                        "p.tags, " +
                        "p.is_preview, " +
                        "p.timestamp,p.thumbnail, " +
                        "fs.transfer_progress, " +
                        "fs.filename, " +
                        "fs.storageType " +
                    "FROM profile_picture p " +
                    "INNER JOIN file_store fs " +
                    "ON p.file_store_id = fs._id " +
                    "WHERE p.userId = ? " +
                        "AND p.siteId = ? " +
                        "AND p.type = ? " +
                        "and p.thumbnail is not null " +
                    "ORDER BY p.timestamp DESC ";
        String[] args = new String[] {
                String.valueOf(contactUser.getUserId()),
                String.valueOf(contactUser.getSiteId()),
                String.valueOf(type)
        };
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    public Cursor getProfilePictureFile(long pictureId){
        String query = "SELECT p.file_store_id FROM profile_picture p WHERE p._id = ?";
        String[] args = new String[]{String.valueOf(pictureId)};

        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(query, args);
    }

    public Cursor getGroupMembers(Group group) {
        String query = "SELECT " +
                "u._id, u.username, u.status, u.userId, u.siteId, " +
                "u.statusMessage, u.avatarId, u.avatarSiteId, " +
                "u.phoneNumber, u.facebookId, u.latitude, u.longitude, " +
                "u.avatarFilename " +
                "FROM group_member gm " +
                "INNER JOIN user u " +
                "ON gm.memberId = u.userId AND gm.memberSiteId = u.siteId " +
                "WHERE gm.group_id = ? " +
                "ORDER BY u.username ";
        String[] args = new String[] { String.valueOf(group.getId()) };
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    public Cursor getMoments(int limit) {
        // The inner query keeps the newest `limit` public moments. The outer query keeps newest
        // first but orders equal timestamps by ascending _id.
        String query = "SELECT * " +
                "FROM ( " +
                "SELECT m._id, u.username, u.status, u.userId, " +
                "u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, " +
                "u.phoneNumber, u.facebookId, u.latitude, u.longitude, " +
                "u.avatarFilename, u._id AS user_id, m.momentId, m.momentSiteId, " +
                "m.content, m.timestamp, m.likes, m.canComment, m.liked, m.public, " +
                "m.locality, ma.file_store_id,ma.attachmentFilenames, COALESCE(mc.comment_count, 0) AS comment_count, " +
                "2 AS mode " +
                "FROM moment m " +
                "LEFT JOIN user u ON m.authorId = u.userId AND m.authorSiteId = u.siteId " +
                "LEFT JOIN (" +
                "    SELECT ma.moment_id, ma.file_store_id,GROUP_CONCAT(fs.filename) AS attachmentFilenames" +
                "    FROM moment_attachment ma" +
                "    INNER JOIN file_store fs ON ma.file_store_id = fs._id" +
                "    GROUP BY moment_id" +
                " ) ma ON m._id = ma.moment_id " +
                "LEFT JOIN ( " +
                "\tSELECT moment_id, COUNT(*) AS comment_count " +
                "\tFROM moment_comment " +
                "\tGROUP BY moment_id " +
                ") mc ON m._id = mc.moment_id " +
                "WHERE m.public != 0 " +
                "ORDER BY m.timestamp DESC, m._id DESC " +
                "LIMIT ? " +
                ") ORDER BY timestamp DESC, _id ASC ";
        String[] args = new String[] { String.valueOf(limit) };
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }

    public Cursor getMoment(long momentId) {
        // Unlike getMoments, there is no public filter here, and the facebookId, latitude and
        // longitude columns are not selected.
        String query = "SELECT * " +
                "FROM ( " +
                "SELECT m._id, u.username, u.status, u.userId, " +
                "u.siteId, u.statusMessage, u.avatarId, u.avatarSiteId, " +
                "u.phoneNumber, u.avatarFilename, u._id AS user_id, m.momentId, m.momentSiteId, " +
                "m.content, m.timestamp, m.likes, m.canComment, m.liked, m.public, " +
                "m.locality, ma.file_store_id,ma.attachmentFilenames, COALESCE(mc.comment_count, 0) AS comment_count, " +
                "2 AS mode " +
                "FROM moment m " +
                "LEFT JOIN user u ON m.authorId = u.userId AND m.authorSiteId = u.siteId " +
                "LEFT JOIN (" +
                "    SELECT ma.moment_id, ma.file_store_id,GROUP_CONCAT(fs.filename) AS attachmentFilenames" +
                "    FROM moment_attachment ma" +
                "    INNER JOIN file_store fs ON ma.file_store_id = fs._id" +
                "    GROUP BY moment_id" +
                " ) ma ON m._id = ma.moment_id " +
                "LEFT JOIN ( " +
                "\tSELECT moment_id, COUNT(*) AS comment_count " +
                "\tFROM moment_comment " +
                "\tGROUP BY moment_id " +
                ") mc ON m._id = mc.moment_id " +
                "WHERE m._id = ? " +
                ")";
        String[] args = new String[] { String.valueOf(momentId) };
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery(query, args);
    }
}
